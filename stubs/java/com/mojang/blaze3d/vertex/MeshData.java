// Stand-in for Mojang's MeshData: a finished batch of vertices, kept as a count.
package com.mojang.blaze3d.vertex;

/**
 * Holds no vertex bytes.
 */
public record MeshData(VertexFormat format, VertexFormat.Mode mode, int vertexCount) {
}

// Stand-in for Mojang's BufferBuilder: counts the vertices it is given and draws nothing.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private int vertices;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    public int vertices() {
        return vertices;
    }

    public MeshData build() {
        return vertices == 0 ? null : new MeshData(format, mode, vertices);
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // Only counts; Mojang's also checks that the previous vertex got every element its format
        // needs.
        vertices++;
        return this;
    }

    /**
     * The arguments are dropped here and in the setters below.
     */
    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }
}

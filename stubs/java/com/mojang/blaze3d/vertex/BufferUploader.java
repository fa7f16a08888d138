// Stand-in for Mojang's BufferUploader: records the meshes it is asked to draw.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public final class BufferUploader {
    public static final List<MeshData> DRAWN = new ArrayList<>();

    private BufferUploader() {
    }

    public static void drawWithShader(MeshData mesh) {
        // Draws nothing; only records the mesh.
        DRAWN.add(mesh);
    }
}

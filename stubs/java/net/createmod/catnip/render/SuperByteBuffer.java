// Stand-in for Catnip's SuperByteBuffer: a block of vertices that is transformed, tinted and lit, then handed to a vertex consumer; it counts its draws.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.core.Direction;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class SuperByteBuffer {
    /** Vertex positions in block space (0..1), four to a quad. */
    private final List<Vector3f> vertices;
    private final Matrix4f transforms = new Matrix4f();
    private int red = 255, green = 255, blue = 255, alpha = 255;
    private int light;
    /** How many times this buffer was drawn, and how many vertices it handed out in all. */
    public int drawCount;
    public int drawnVertices;

    public SuperByteBuffer(List<Vector3f> vertices) { this.vertices = List.copyOf(vertices); }

    /** The 24 vertices of a box from (x1,y1,z1) to (x2,y2,z2). */
    public static List<Vector3f> box(float x1, float y1, float z1, float x2, float y2, float z2) {
        float[][] faces = {
                {x1, y1, z1, x2, y1, z1, x2, y1, z2, x1, y1, z2}, {x1, y2, z1, x1, y2, z2, x2, y2, z2, x2, y2, z1},
                {x1, y1, z1, x1, y2, z1, x2, y2, z1, x2, y1, z1}, {x1, y1, z2, x2, y1, z2, x2, y2, z2, x1, y2, z2},
                {x1, y1, z1, x1, y1, z2, x1, y2, z2, x1, y2, z1}, {x2, y1, z1, x2, y2, z1, x2, y2, z2, x2, y1, z2}};
        java.util.ArrayList<Vector3f> out = new java.util.ArrayList<>();
        for (float[] f : faces)
            for (int i = 0; i < 12; i += 3) out.add(new Vector3f(f[i], f[i + 1], f[i + 2]));
        return out;
    }

    public boolean isEmpty() { return vertices.isEmpty(); }

    public int vertexCount() { return vertices.size(); }

    public SuperByteBuffer translate(double x, double y, double z) {
        transforms.translate((float) x, (float) y, (float) z);
        return this;
    }

    /** Turns the buffer by radians about the axis through the block centre. */
    public SuperByteBuffer rotateCentered(float radians, Direction.Axis axis) {
        transforms.translate(0.5f, 0.5f, 0.5f);
        switch (axis) {
            case X -> transforms.rotateX(radians);
            case Y -> transforms.rotateY(radians);
            case Z -> transforms.rotateZ(radians);
        }
        transforms.translate(-0.5f, -0.5f, -0.5f);
        return this;
    }

    public SuperByteBuffer color(int red, int green, int blue, int alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
        return this;
    }

    public SuperByteBuffer light(int light) {
        this.light = light;
        return this;
    }

    /** Clears the transforms, tint and light. */
    public SuperByteBuffer reset() {
        transforms.identity();
        red = green = blue = alpha = 255;
        light = 0;
        return this;
    }

    /** Hands every vertex, transformed by the pose and the buffer's transforms, to the consumer; the transforms are then cleared. */
    public void renderInto(PoseStack poseStack, VertexConsumer consumer) {
        Matrix4f matrix = new Matrix4f(poseStack.last().pose()).mul(transforms);
        for (Vector3f v : vertices)
            consumer.addVertex(matrix, v.x, v.y, v.z).setColor(red, green, blue, alpha).setUv(0, 0).setLight(light).setNormal(0, 1, 0);
        drawCount++;
        drawnVertices += vertices.size();
        transforms.identity();
    }
}

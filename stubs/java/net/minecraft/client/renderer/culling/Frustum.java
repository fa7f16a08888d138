// Stand-in for Minecraft's Frustum: the view volume; the stand-in sees every box within its bounds.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    private final AABB bounds;

    public Frustum(AABB bounds) {
        this.bounds = bounds;
    }

    public boolean isVisible(AABB box) {
        return bounds.intersects(box);
    }
}

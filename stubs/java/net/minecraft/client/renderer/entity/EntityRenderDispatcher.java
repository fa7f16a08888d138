// Stand-in for Minecraft's EntityRenderDispatcher: the hitbox debug toggle.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
    private boolean renderHitBoxes;

    public boolean shouldRenderHitBoxes() {
        return renderHitBoxes;
    }

    public void setRenderHitBoxes(boolean renderHitBoxes) {
        this.renderHitBoxes = renderHitBoxes;
    }
}

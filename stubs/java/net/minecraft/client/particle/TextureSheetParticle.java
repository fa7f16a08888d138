// Stand-in for Minecraft's TextureSheetParticle: a quad particle textured with a sprite of its set.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Keeps one sprite and maps the quad to its full 0..1 UV range. pickSprite chooses that sprite
 * from the set using the particle's random source.
 */
public abstract class TextureSheetParticle extends SingleQuadParticle {
    protected TextureAtlasSprite sprite;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected void setSprite(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    public void pickSprite(SpriteSet sprites) {
        setSprite(sprites.get(random));
    }

    @Override
    protected float getU0() {
        return sprite.getU(0);
    }

    @Override
    protected float getU1() {
        return sprite.getU(1);
    }

    @Override
    protected float getV0() {
        return sprite.getV(0);
    }

    @Override
    protected float getV1() {
        return sprite.getV(1);
    }
}

/*
 * A client-side dust ring for a footfall. It spawns still, lies flat on the ground and grows over
 * a 20-tick life while fading from opaque to clear. Provider builds the ring at the spawn point
 * and ignores any velocity it is given. Whoever spawns it may then call look to set colour and
 * strength. getQuadSize reads that strength on every frame, with the life fraction, to size the
 * quad.
 */
package dev.vellator.roboleg;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

import org.joml.Quaternionf;

/** The dust ring of a footfall: lies flat and still where it spawns, grows by
 *  {@link Footfall#ringRadius} and fades out. */
public final class FootfallRingParticle extends TextureSheetParticle {
    /** Ticks from the first frame to gone. */
    private static final int LIFETIME = 20;
    /** Turns the quad from facing the camera to facing up. */
    private static final Quaternionf FLAT = new Quaternionf().rotationX((float) -Math.PI / 2);

    /** Footfall strength times the ring's scale; look sets it. */
    private double strength = 1;

    /**
     * Built only through Provider, which passes the sprite set that pickSprite draws one sprite
     * from.
     */
    private FootfallRingParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
        super(level, x, y, z);
        // No velocity is given and none is gained, so the ring stays where it spawned.
        gravity = 0;
        hasPhysics = false;
        // Must match LIFETIME, since both the fade and the growth divide age by lifetime.
        lifetime = LIFETIME;
        pickSprite(sprites);
    }

    /** Colour as 0xRRGGBB; the ring's strength is the footfall's strength times scale. */
    void look(int rgb, double strength, double scale) {
        // Splits the packed colour into channels. For example, 0xFF8000 gives red 255/255 = 1,
        // green 128/255 ≈ 0.50 and blue 0.
        setColor((rgb >> 16 & 255) / 255f, (rgb >> 8 & 255) / 255f, (rgb & 255) / 255f);
        // Stored as a product, so a later call replaces the earlier value rather than compounding
        // it.
        this.strength = strength * scale;
    }

    @Override
    public void tick() {
        // The base tick ages the particle and removes it once its age reaches its lifetime; the
        // alpha is then set from the new age.
        super.tick();
        // Fades linearly from opaque to clear over its life.
        setAlpha(1f - (float) age / lifetime);
    }

    @Override
    public float getQuadSize(float partialTicks) {
        // Interpolates with partialTicks so the ring grows smoothly between ticks. For example, at
        // age 10 and partial 0.5 the fraction passed to ringRadius is 10.5 / 20 = 0.525.
        return (float) Footfall.ringRadius(strength, (age + partialTicks) / lifetime);
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
        // Draws with the fixed FLAT rotation instead of the camera's, so the ring stays level
        // however the viewer looks at it.
        renderRotatedQuad(buffer, camera, FLAT, partialTicks);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    /**
     * Factory the particle engine calls for the registered type; it holds the sprite set it was
     * given.
     */
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xd, double yd, double zd) {
            // The xd, yd and zd velocities are dropped, which is what keeps the ring still.
            return new FootfallRingParticle(level, x, y, z, sprites);
        }
    }
}

// Stand-in for Minecraft's ParticleRenderType: how a particle's quads are batched.
package net.minecraft.client.particle;

public record ParticleRenderType(String name) {
    public static final ParticleRenderType PARTICLE_SHEET_OPAQUE = new ParticleRenderType("PARTICLE_SHEET_OPAQUE");
    public static final ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = new ParticleRenderType("PARTICLE_SHEET_TRANSLUCENT");
}

// Stand-in for Minecraft's ParticleOptions: what a particle is, with its settings.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}

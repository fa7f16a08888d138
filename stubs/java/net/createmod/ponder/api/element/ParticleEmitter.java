// Stand-in for Ponder's particle emitter: the particle and motion a scene emits.
package net.createmod.ponder.api.element;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.phys.Vec3;

public record ParticleEmitter(ParticleOptions particle, Vec3 motion) {
}

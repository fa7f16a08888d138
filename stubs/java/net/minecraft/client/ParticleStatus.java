// Stand-in for Minecraft's ParticleStatus: the particle amount option.
package net.minecraft.client;

/**
 * Just the three constants, without Minecraft's ids and option captions.
 */
public enum ParticleStatus {
    ALL, DECREASED, MINIMAL
}

package dev.vellator.roboleg;

import net.minecraft.world.phys.Vec3;

/**
 * Leg geometry shared by the walker parts.
 */
public final class WalkerGeometry {


    /**
     * No validation is done; points, lengths and offsets are stored exactly as given.
     */
    public record Rig(Vec3 hip, Vec3 knee, Vec3 ankle, double upper, double lower,
                      double soleOffset, double footExtension) {

        /** Uses a foot extension of 0.5. */
        public Rig(Vec3 hip, Vec3 knee, Vec3 ankle, double upper, double lower, double soleOffset) {
            this(hip, knee, ankle, upper, lower, soleOffset, 0.5);
        }
    }

    private WalkerGeometry() {}
}

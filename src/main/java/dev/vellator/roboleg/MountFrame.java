package dev.vellator.roboleg;

import net.minecraft.core.Direction;

/**
 * Frame helpers for the wing mount, all derived from the input facing.
 */
public final class MountFrame {

    // The outward axis is the opposite of the input facing.
    public static Direction outward(final Direction input) {
        return input.getOpposite();
    }

    /**
     * The left wing's model turns clockwise from the outward axis and the right wing's turns
     * counter-clockwise. With input NORTH, outward is SOUTH, so left gives WEST and right gives
     * EAST.
     */
    public static Direction modelFacing(final Direction input, final boolean left) {
        final Direction outward = outward(input);
        return left ? outward.getClockWise() : outward.getCounterClockWise();
    }

    // Input facing derived from an older stored facing.
    public static Direction legacyInput(final Direction oldFacing, final boolean left) {
        // The same clockwise and counter-clockwise rule as modelFacing, but applied to the stored
        // facing directly rather than to its opposite.
        return left ? oldFacing.getClockWise() : oldFacing.getCounterClockWise();
    }

    /**
     * The default branch covers NORTH and also UP and DOWN, so all three give a yaw of 0.
     */
    public static float inputYaw(final Direction input) {
        return switch (input) {
            case EAST -> -90f;
            case SOUTH -> 180f;
            case WEST -> 90f;
            default -> 0f;
        };
    }

    public static int shaftSign(final Direction input) {
        // This is the negated axis step. NORTH (step -1) gives +1 and SOUTH gives -1.
        return -input.getAxisDirection().getStep();
    }

    private MountFrame() {
    }
}

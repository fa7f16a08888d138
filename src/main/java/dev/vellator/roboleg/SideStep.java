package dev.vellator.roboleg;

import net.minecraft.world.phys.Vec3;

/**
 * Keeps a leg's footsteps clear of the plane its own footprint faces across.
 */
final class SideStep {
    /** Least clearance a foot keeps from the lane's face. */
    static final double GAP = 1.0;
    /** Distance past the gap over which a lane's room grows from 0 to 1. */
    static final double SLOWING = 1.0;
    /** Least room a turning foot is given when the turn carries it towards the face. */
    static final double LEAST_TURN = 0.35;
    static final double LEAST_BIPED_TURN = 0.75;

    private SideStep() {
    }

    /**
     * How far a leg's feet stand from the face of its own footprint, along a direction they must not pass.
     *
     * @param outward the direction the face looks across.
     * @param hipOut  where the hip stands against the face.
     * @param gap     how near a foot may come to it.
     */
    record Lane(Vec3 outward, double hipOut, double gap) {
        /** Where a foot stands against the face, along the outward direction. */
        double stands(Vec3 foot, Vec3 hip) {
            // Distances are measured in units of outward, which is taken as a unit vector. For
            // example, hipOut 1.5 with the foot 0.3 inward of the hip gives 1.2.
            return this.hipOut + foot.subtract(hip).dot(this.outward);
        }

        /** The foot pushed out to the gap, or unchanged if it is clear already. */
        Vec3 keep(Vec3 foot, Vec3 hip) {
            // For example, with gap 1 a foot standing at 0.6 is moved 0.4 along outward. A foot on
            // or past the gap is returned as is.
            double shortfall = this.gap - this.stands(foot, hip);
            return shortfall > 0.0 ? foot.add(this.outward.scale(shortfall)) : foot;
        }

        /** How much room this leg leaves, 0 at the gap and 1 at {@link #SLOWING} beyond it. */
        double room(Vec3 foot, Vec3 hip) {
            // For example, with gap 1 a foot standing at 1.5 gives 0.5. Anything inside the gap
            // gives 0.
            return Math.max(0.0, Math.min(1.0, (this.stands(foot, hip) - this.gap) / SLOWING));
        }
    }

    /**
     * A move with its outward share scaled down to {@code fraction}; moves not
     * heading outward pass unchanged.
     *
     * @param move     the chosen move.
     * @param outward  the direction the face of this foot's plane looks.
     * @param fraction how much of the outward share is kept.
     */
    static Vec3 held(Vec3 move, Vec3 outward, double fraction) {
        double out = move.dot(outward);
        // Only the outward component is cut, by (1 - fraction). For example, an outward share of 2
        // with fraction 0.25 leaves 0.5. Sideways and inward parts are kept whole.
        return out > 0.0 ? move.subtract(outward.scale(out * (1.0 - fraction))) : move;
    }

    /**
     * Pushes a grounded foot clear of the lane at sample points along the move
     * ahead, with the lane turning with the body, in two passes. The total
     * shift is capped at {@code fullStride}.
     *
     * @param yawPerMove the body's turn per unit of move, radians.
     * @return where the foot stands once clamped, unchanged when it is clear already.
     */
    static Vec3 keptAhead(
            Lane lane,
            Vec3 foot,
            Vec3 hip,
            Vec3 center,
            Vec3 move,
            double yawPerMove,
            double alreadyDone,
            double remaining,
            double fullStride
    ) {
        // Two intervals give three sample points: the start, middle and end of the remaining move.
        int samples = 2;
        Vec3 kept = foot;
        // A push at a later sample runs along a differently turned direction and can undo
        // clearance at an earlier one, so the second pass checks every sample again.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i <= samples; i++) {
                double u = alreadyDone + remaining * i / samples;
                // The heading is held to ±90°, so a large yawPerMove never turns the lane past
                // square.
                double heading = Math.clamp(yawPerMove * u, -Math.PI / 2.0, Math.PI / 2.0);
                Vec3 outward = turned(lane.outward(), heading);
                // This is where the hip would be at this sample: the center carried by the move,
                // plus the hip arm turned with the body.
                Vec3 from = center.add(move.scale(u)).add(turned(hip.subtract(center), heading));
                double shortfall = lane.gap() - (lane.hipOut() + kept.subtract(from).dot(outward));
                if (shortfall > 0.0) kept = kept.add(outward.scale(shortfall));
            }
        }
        Vec3 shove = kept.subtract(foot);
        // A shove longer than fullStride keeps its direction but is cut to that length.
        return shove.length() > fullStride ? foot.add(shove.normalize().scale(fullStride)) : kept;
    }

    /** A horizontal direction turned about the vertical axis. */
    static Vec3 turned(Vec3 v, double radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        // Rotates about the y axis. With π/2, (1, 0, 0) becomes (0, 0, -1). The y part is kept.
        return new Vec3(v.x * cos + v.z * sin, v.y, v.z * cos - v.x * sin);
    }

    /**
     * The share of speed a turning body may keep with a foot: when the turn
     * carries the foot towards the face it is the lane's room, never less than
     * {@link #LEAST_TURN}; otherwise the full share.
     */
    static double turnRoom(Lane lane, Vec3 foot, Vec3 hip, Vec3 center, double yawPerMove) {
        Vec3 arm = foot.subtract(center);
        // The foot's horizontal velocity from the turn is the arm turned a quarter and scaled by
        // yawPerMove. A negative dot means the turn carries the foot towards the face.
        Vec3 carried = new Vec3(-yawPerMove * arm.z, 0.0, yawPerMove * arm.x);
        return carried.dot(lane.outward()) < 0.0
                ? Math.max(LEAST_TURN, lane.room(foot, hip))
                : 1.0;
    }
}

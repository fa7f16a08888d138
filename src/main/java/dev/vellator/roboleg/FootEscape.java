/*
 * Computes a foot's correction offset once per call. It probes how far sample points must move
 * along a push-out or an up direction to leave solid blocks, and grows the offset toward that.
 * When nothing is solid, it shrinks or settles the offset back. Shin points join the probe set
 * when the foot is airborne or something is solid just below.
 */
package dev.vellator.roboleg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

/** Pushes a foot out of solid blocks and lets the offset settle back once it is free. */
final class FootEscape {
    /**
     * TOUCH is the probe step, CLIMB caps growth per call, and FLOAT and SETTLE size the settling
     * probes and steps.
     */
    static final double INSET = .15, CLIMB = .12, RELEASE = .12, TOUCH = .1,
        FLOAT = .25, SETTLE = .05, STANDING_LIMIT = 1.2, SETTLE_SHARE = .1;

    /** Next offset for the foot, limited in length and in growth per step. */
    static Vec3 next(Vec3 previous, Vec3[] inside, Vec3[] shin, Vec3 pushout,
        Vec3 up, boolean contact, double limit, Predicate<Vec3> solid) {
        List<Vec3> field = new ArrayList<>(Arrays.asList(inside));
        if (!contact || anyOriginSolid(inside, up.scale(-FLOAT), solid))
            field.addAll(Arrays.asList(shin));
        // While standing, the offset may not exceed 1.2.
        if (contact) limit = Math.min(limit, STANDING_LIMIT);
        double length = previous.length();
        // An over-long offset shrinks by max(.05, 10%) per call but never below limit: length 2
        // with limit 1.2 becomes 1.8.
        if (length > limit) previous = previous.scale(Math.max(limit, length
            - Math.max(SETTLE, SETTLE_SHARE * length)) / length);
        // Capacity keeps such an offset from being cut further within the same call.
        double capacity = Math.max(limit, previous.length());
        double need = depth(field, pushout, limit, solid);
        double upNeed = need > 0 ? depth(field, up, limit, solid) : 0;
        // Up is chosen when it is more than .2 shorter, or when the push-out probe ran all the way
        // to the limit.
        boolean chooseUp = need > 0 && (upNeed + 0.2 < need || need >= limit);
        double bestNeed = chooseUp ? upNeed : need;
        Vec3 exit = chooseUp ? up : pushout;
        if (bestNeed > 0) {
            // Growth is half of need plus INSET, at most CLIMB: need .1 gives .125, which is
            // capped to .12.
            Vec3 candidate = previous.add(exit.scale(Math.min(CLIMB, .5 * (bestNeed + INSET))));
            return candidate.length() > capacity ? candidate.normalize().scale(capacity) : candidate;
        }
        // Offsets shorter than .02 snap to zero.
        if (previous.lengthSqr() < 4.0e-4) return Vec3.ZERO;
        // When airborne and free, the offset decays 12% per call.
        if (!contact) return previous.scale(.88);
        // The offset holds while anything lies .4 below.
        if (anyOriginSolid(inside, up.scale(-.4), solid)) return previous;
        Vec3 inward = previous.scale(-1 / previous.length());
        double drop = Math.max(SETTLE, SETTLE_SHARE * previous.length());
        // Steps toward zero without overshooting if a probe FLOAT inward is free; otherwise only
        // the upward part is lowered.
        if (!anyOriginSolid(inside, inward.scale(FLOAT), solid))
            return previous.add(inward.scale(Math.min(drop, previous.length())));
        double rise = previous.dot(up);
        return rise > 0 ? previous.subtract(up.scale(Math.min(drop, rise))) : previous;
    }

    private static boolean anyOriginSolid(Vec3[] field, Vec3 offset, Predicate<Vec3> solid)
    {
        for (Vec3 origin : field) if (solid.test(origin.add(offset))) return true;
        return false;
    }

    /** Largest distance along direction any point has to move to leave solid, up to limit. */
    private static double depth(List<Vec3> field, Vec3 direction, double limit,
        Predicate<Vec3> solid)
    {
        // Samples every TOUCH starting at the point itself: a point already free adds 0, and one
        // first free at the third sample adds .2.
        double most = 0;
        for (Vec3 origin : field) {
            double need = 0;
            while (need < limit && solid.test(origin.add(direction.scale(need)))) need += TOUCH;
            most = Math.max(most, need);
        }
        return most;
    }

    private FootEscape() {}
}

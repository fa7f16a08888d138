/*
 * Pure helpers for the wing pose. They provide a hysteresis switch for cruise mode and a per-call
 * ramp for the cruise blend. They also compute the swept-and-folded wing rotation for a given
 * blend, and a tilt of up to 10° per axis driven by the flight state's inputs.
 */
package dev.vellator.roboleg;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3d;

final class FoldedWingControl {
    static boolean cruise(boolean current, double speed) {
        // Hysteresis: cruise starts at speed 1.5 and holds while the speed stays above .75; NaN or
        // infinite speed gives false.
        return Double.isFinite(speed) && (current ? speed > 0.75 : speed >= 1.5);
    }

    static float advance(float value, boolean wanted) {
        // Moves .05 per call, so a full change from 0 to 1 takes 20 calls.
        return Math.clamp(value + (wanted ? .05f : -.05f), 0f, 1f);
    }

    /** Sweep and fold follow the block direction; phase picks the side when the nose gives none. */
    static Quaternionf rotation(Direction facing, Vec3 forward, int phase, float cruise) {
        double alpha = Math.clamp(cruise, 0f, 1f);
        // At blend 0 the wing sweeps 55° and folds up 17°; at blend 1 it sweeps 45° and lies flat.
        double sweepDegrees = 55 - 10 * alpha, foldDegrees = 17 * (1 - alpha);
        Vector3d arm = new Vector3d(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        Vector3d toBack = new Vector3d(-forward.x, 0, -forward.z);
        // Sign of the vertical part of arm × backward. It is zero when the facing is vertical or
        // parallel to the motion; an EAST arm with forward pointing north gives -1.
        double side = Math.signum(new Vector3d(arm).cross(toBack).y);
        if (side == 0) side = phase == 0 ? 1 : -1;
        Quaternionf sweep = new Quaternionf().rotationY((float) Math.toRadians(side * sweepDegrees));
        Vector3d swept = sweep.transform(new Vector3d(arm));
        Vector3d folded = new Vector3d(swept)
            .mul(Math.cos(Math.toRadians(foldDegrees)))
            .add(0, Math.sin(Math.toRadians(foldDegrees)), 0).normalize();
        // JOML mul puts sweep on the right, so the sweep applies first and the fold then lifts the
        // swept arm.
        return new Quaternionf().rotationTo((float) swept.x, (float) swept.y, (float) swept.z,
            (float) folded.x, (float) folded.y, (float) folded.z).mul(sweep);
    }

    static Quaternionf deflection(WingFlight.State state) {
        Vec3 forward = new Vec3(state.nose().x, 0, state.nose().z).normalize();
        // A nose with no horizontal part gives no tilt.
        if (forward.lengthSqr() < 1.0e-6) return new Quaternionf();
        Vec3 side = forward.cross(new Vec3(0, 1, 0)).normalize();
        float maximum = (float) Math.toRadians(10);
        return new Quaternionf()
            .rotationAxis((float) state.forward() * maximum,
                (float) side.x, (float) side.y, (float) side.z)
            .rotateY((float) state.turn() * maximum)
            .rotateAxis((float) state.strafe() * maximum,
                (float) forward.x, (float) forward.y, (float) forward.z);
    }

    private FoldedWingControl() {}
}

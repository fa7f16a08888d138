package dev.vellator.roboleg;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Shared geometry for plane-relative robot-leg stance. */
public final class SupportPlane
{
    /** Returns a facing direction from a plane and roughly horizontal forward direction. */
    public static Vector3d pitchTarget(Vector3dc normal, Vector3dc forward)
    {
        // Only the horizontal heading counts; a near-vertical forward has none, so the target
        // falls back to straight up.
        Vector3d horizontal = new Vector3d(forward.x(), 0, forward.z());
        if (horizontal.lengthSquared() < 0.000_000_01) return new Vector3d(0, 1, 0);

        horizontal.normalize();
        // Clamping the along-slope part to ±normal.y keeps the target within 45 degrees of
        // vertical along forward, and the plane's sideways tilt is dropped. Example: normal (0.6,
        // 0.8, 0) with forward (1, 0, 0) gives 0.6 and returns the normal itself.
        double forwardY = Math.max(-normal.y(), Math.min(normal.y(), normal.dot(horizontal)));
        return new Vector3d(horizontal.x * forwardY, normal.y(), horizontal.z * forwardY).normalize();
    }

    /** Most sideways slope followed by {@link #walkerTarget}, as the tangent of 30 degrees. */
    static final double MOST_ROLL = Math.tan(Math.toRadians(30));

    static final double SUPPORT_RATE = 0.2;

    /** Bound on the trim integral, divided by the trim gain. */
    static final double CALM_TRIM = 2.5;

    /** Like {@link #pitchTarget}, but also follows the sideways slope up to {@link #MOST_ROLL}. */
    static Vector3d walkerTarget(Vector3dc normal, Vector3dc forward)
    {
        Vector3d horizontal = new Vector3d(forward.x(), 0, forward.z());
        if (horizontal.lengthSquared() < 1e-8) return new Vector3d(0, 1, 0);

        horizontal.normalize();
        // right is horizontal × up, so forward (1, 0, 0) gives right (0, 0, 1).
        var right = new Vector3d(horizontal).cross(0, 1, 0);
        double y = normal.y();
        double along = Math.max(-y, Math.min(y, normal.dot(horizontal)));
        // Sideways tilt stops at 30 degrees (about 0.577 times y), while forward tilt stops at 45.
        double across = Math.max(-MOST_ROLL * y, Math.min(MOST_ROLL * y, normal.dot(right)));
        return new Vector3d(horizontal).mul(along).add(right.mul(across)).add(0, y, 0).normalize();
    }

    /**
     * Rotate a unit target toward a goal direction at most `most` radians.
     */
    static void approach(Vector3d up, Vector3dc goal, double fraction, double most)
    {
        // Blends by fraction and then caps the turn at most radians; up must be unit
        // length and is changed in place.
        var v = new Vector3d(up).lerp(goal, fraction).normalize();
        double angle = up.angle(v);
        if (angle > most) {
            // if the step exceeds the limit
            var axis = new Vector3d(up).cross(v).normalize();
            // rotate by the limit only
            v = new Vector3d(up).rotateAxis(most, axis.x, axis.y, axis.z);
        }
        up.set(v);
    }

    /**
     * Trim only integrates while the error is within 12 degrees.
     */
    static final double TRIM_ERROR = Math.sin(Math.toRadians(12));

    // accumulation
    // calculates error angle, and outputs deviated states
    static void calmTrim(Vector3d trim, Vector3dc up, Vector3dc targetUp, double gain, double dt)
    {
        // Calculate Error Vector Components
        // (**error** = **up** × **targetUp**).
        var error = new Vector3d(up).cross(targetUp);

        // Anti-Windup and Integration
        // if
        // - both directions point the same way, and
        // - deviation angle is smaller than the threshold
        if (up.dot(targetUp) > 0 && error.length() < TRIM_ERROR) {
            // correction
            trim.fma(dt, error);
        } else {
            // Decay: Exponentially dissolve trim, with lambda = 3
            trim.mul(Math.exp(-3 * dt));
        }

        // Forbid trim to accumulated to pitch 
        trim.y = 0;

        // calculate the full trim integrator limit.
        var most = gain > 0 ? CALM_TRIM / gain : 0;

        // limit the integrator
        if (trim.length() > most) trim.normalize(most);
    }

    /**
     * Body height over the support plane: the base height shifted by the plane height under
     * the center and the forward slope's rise at the hip, relative to the foot height.
     */
    public static double suspensionHeight(
        double base,
        Vector3dc normal,
        Vector3dc forward,
        Vector3dc planePoint,
        Vector3dc center,
        Vector3dc hip,
        double footY
        )
    {
        // a steep or overhanging plane gives no usable height
        if (normal.y() < 0.5) return base;

        // Without a horizontal forward there is no hip offset to measure, so the base height is
        // kept.
        var d = new Vector3d(forward.x(), 0, forward.z());
        if (d.lengthSquared() < 1e-8) return base;
        d.normalize();

        // plane height under the center
        double groundAtCenter = planePoint.y()
            - (normal.x() * (center.x() - planePoint.x()) + normal.z() * (center.z() - planePoint.z())) / normal.y();

        // forward slope, capped at 1, times the hip's offset along forward
        double forwardSlope = Math.max(-1, Math.min(1, normal.dot(d) / normal.y()));
        // The hip's offset along forward times the slope gives the ground rise at the hip.
        // Example: a rise of 0.5 per block uphill with the hip 1 block ahead adds 0.5.
        double hipRise = -forwardSlope * ((hip.x() - center.x()) * d.x + (hip.z() - center.z()) * d.z);

        // Measured against the foot height, so feet already at plane level give no travel.
        double travel = groundAtCenter + hipRise - footY;

        // Travel is limited to 1.2 either way, and the final height never drops below 0.8.
        if (travel >  1.2) travel =  1.2;
        if (travel < -1.2) travel = -1.2;

        return Math.max(0.8, base + travel);
    }

    /** Lean at full walking pace. */
    static final double WALK_LEAN = Math.toRadians(4);

    /** Most lean from the mass offset. */
    static final double MASS_LEAN = WALK_LEAN;
    /**
     * 7 degrees is below WALK_LEAN plus MASS_LEAN (8), so this cap can bind at full pace with a
     * full mass offset.
     */
    static final double MOST_LEAN = Math.toRadians(7);

    /** Pace at which {@link #WALK_LEAN} is fully applied. */
    static final double LEAN_PACE = 1.5;

    /**
     * Lean angle from the walking pace and the mass offset, capped at {@link #MOST_LEAN}.
     */
    static double walkingLean(double pace, double ahead, double height) {
        // Pace as a fraction of LEAN_PACE, clamped to ±1; a pace of 0.75 gives 0.5.
        double paceShare = Math.max(-1, Math.min(1, pace / LEAN_PACE));

        // Mass lean applies only when height is at least 0.5.
        boolean raised = !(height < 0.5);
        // Mass lean is capped at 4 degrees and then scaled by |paceShare|, so it fades to nothing
        // at rest.
        double fromMass = !raised ? 0
            : Math.max(-MASS_LEAN, Math.min(MASS_LEAN, -Math.atan2(ahead, height)));

        // combine paceShare with the walk lean
        double fromPace = WALK_LEAN * paceShare;

        // And limit
        return Math.max(-MOST_LEAN, Math.min(MOST_LEAN, fromPace + Math.abs(paceShare) * fromMass));
    }

    /**
     * Tilts up by the angle about the horizontal axis across the forward direction.
     */
    static Vector3d pitched(Vector3dc up, Vector3dc forward, double angle) {
        var flat = new Vector3d(forward.x(), 0, forward.z());
        if (flat.lengthSquared() < 1e-8) return new Vector3d(up);
        // Rotating about this horizontal sideways axis tilts up toward or away from forward; a
        // vertical forward leaves up unchanged.
        var horizon = new Vector3d(0, 1, 0).cross(flat.normalize());
        return new Vector3d(up).rotateAxis(angle, horizon.x, horizon.y, horizon.z);
    }

    static final double GROUND_SPEED = 8;

    static final double GROUND_SMOOTHING = 0.25;
    /**
     * Vertical speed that keeps a point on the plane while it moves by (vx, vz). Example: normal
     * (-0.6, 0.8, 0) with vx 1 gives 0.75. Planes steeper than 60 degrees give 0, and the result
     * stays within ±32.
     */
    public static double verticalVelocity(Vector3dc normal, double vx, double vz)
    {
        if (normal.y() < 0.5) return 0;
        return Math.max(-32, Math.min(32, -(normal.x() * vx + normal.z() * vz) / normal.y()));
    }

    /** Least-squares plane through the points, with the slope capped at 50 degrees; null if degenerate. */
    public static Vector3d normal(List<? extends Vector3dc> points)
    {
        // A plane needs at least three points.
        if (points.size() < 3) return null;

        var center = new Vector3d();
        for (Vector3dc p : points) center.add(p);
        center.div(points.size());

        double xx = 0, xz = 0, zz = 0, xy = 0, zy = 0;
        for (Vector3dc p : points) {
            double x = p.x() - center.x;
            double y = p.y() - center.y;
            double z = p.z() - center.z;
            xx += x * x;
            xz += x * z;
            zz += z * z;
            xy += x * y;
            zy += z * y;
        }

        // This is zero when the points are collinear or coincide in x and z; very small spreads
        // also fall under 1e-8 and give null.
        double determinant = xx * zz - xz * xz;
        if (determinant < 1e-8) return null;

        // y = a * x + b * z
        double a = (xy * zz - zy * xz) / determinant;
        double b = (zy * xx - xy * xz) / determinant;
        // a and b are scaled together, so the downhill direction is kept and only the steepness is
        // cut to tan 50, about 1.19.
        double slope = Math.hypot(a, b);
        double limit = Math.tan(Math.toRadians(50));
        if (slope > limit) {
            a *= limit / slope;
            b *= limit / slope;
        }
        // The plane y = a x + b z has the upward normal (-a, 1, -b).
        return new Vector3d(-a, 1, -b).normalize();
    }

    static final double GROUND_FOLLOW = 0.2;
    static final double GROUND_FOLLOW_SPEED = 3;

    static final double CROUCH_FOLLOW = 0.25;
    static final double CROUCH_SPEED = 2;

    /** Exponential approach to the goal with time constant `followSeconds`, limited to `maxRate` per second. */
    static double ease(double current, double goal, double elapsedSeconds, double followSeconds, double maxRate)
    {
        // A non-finite current snaps to the goal; a zero, negative or NaN step leaves current
        // unchanged.
        if (!Double.isFinite(current)) return goal;
        if (!(elapsedSeconds > 0)) return current;
        // Fraction of the gap closed this step: 0.05 s with a 0.25 s time constant closes about
        // 18%.
        var step = (goal - current) * (1 - Math.exp(-elapsedSeconds / followSeconds));
        var limit = maxRate * elapsedSeconds;
        return current + Math.max(-limit, Math.min(limit, step));
    }

    /**
     * Raises chosen to cover the largest drop of any side below safeSide, but no further than the
     * room left under freedom by the highest side, and never below 0. Example: safeSide 1, sides
     * 0.2 and 0.6, freedom 1 give push 0.8 and room 0.4, so the result is at least 0.4. An empty
     * list returns chosen.
     */
    static double overHighSide(double chosen, List<Double> sides, double safeSide, double freedom)
    {
        double push = 0, room = Double.POSITIVE_INFINITY;
        for (double side : sides) {
            push = Math.max(push, safeSide - side);
            room = Math.min(room, freedom - side);
        }
        return push > 0 ? Math.max(chosen, Math.min(push, Math.max(0, room))) : chosen;
    }

    /**
     * How far the lowest load sits below selected, capped at freedom; loads above selected add
     * nothing. Example: selected 1, loads 0.7 and 1.2, freedom 0.2 give 0.2.
     */
    static double shortfall(double selected, List<Double> loads, double freedom) {
        double lowest = selected;
        for (double load : loads) lowest = Math.min(lowest, load);
        return Math.min(freedom, selected - lowest);
    }

    /** Pose along the body's planar road line, preserving its selected vertical. */
    static Vec3 ontoPlane(Vec3 origin, Vec3 sample, Vec3 direction, Vec3 normal)
    {
        // Signed offset of origin from sample along direction.
        double offset = origin.subtract(sample).dot(direction);
        // Direction with its normal component removed; normal is taken as unit length.
        var road = direction.subtract(normal.scale(direction.dot(normal)));
        var alignment = road.dot(direction);
        // A shift along road by offset / alignment cancels the offset along direction, since
        // road · direction equals alignment. When alignment is 0.5 or less, the shift goes along
        // direction instead, to avoid dividing by a small value.
        return alignment > 0.5 ? origin.subtract(road.scale(offset / alignment))
            : origin.subtract(direction.scale(offset));
    }

    static final double SLOPE_TILT = Math.toRadians(18);
    static final double LEAST_SPREAD = 0.5;
    static final double GRADE_BASE = 2;
    static final double HIGH_SIDE = 0.85;

    /**
     * Plane tilted only along the forward direction, fitted to the points' heights;
     * the slope is trusted less the shorter the points' spread. Null if there is too little spread.
     */
    static Vector3d gradeNormal(List<? extends Vector3dc> points, Vector3dc forward)
    {
        // A grade fit needs at least two points.
        if (points.size() < 2) return null;

        var f = new Vector3d(forward.x(), 0, forward.z());
        if (f.lengthSquared() < 1e-8) return null;
        f.normalize();

        // s is each point's position along the horizontal forward axis.
        double s0 = 0, y0 = 0;
        for (Vector3dc p : points) {
            s0 += p.x() * f.x + p.z() * f.z;
            y0 += p.y();
        }
        s0 /= points.size();
        y0 /= points.size();

        double ss = 0, sy = 0, most = 0, least = 0;
        for (Vector3dc p : points) {
            double s = p.x() * f.x + p.z() * f.z - s0;
            ss += s * s;
            sy += s * (p.y() - y0);
            most = Math.max(most, s);
            least = Math.min(least, s);
        }

        // Points spread less than 0.5 along forward are too close together to give a grade.
        if (most - least < LEAST_SPREAD || ss < 1e-8) return null;

        double spread = most - least;
        // Trust is spread² / (spread² + 4): a spread of 2 gives 0.5, a spread of 6 gives 0.9.
        double trust = spread * spread / (spread * spread + GRADE_BASE * GRADE_BASE);
        double slope = trust * sy / ss;
        double limit = Math.tan(Math.toRadians(50));
        slope = Math.max(-limit, Math.min(limit, slope));
        // Tilting only along f leaves the sideways slope at zero.
        return new Vector3d(-f.x * slope, 1, -f.z * slope).normalize();
    }

    /** Clamps the angle of up from vertical to `most`, keeping its horizontal direction. */
    static Vector3d limitTilt(Vector3dc up, double most)
    {
        // Clamping keeps acos defined if y drifts past ±1.
        double tilt = Math.acos(Math.max(-1, Math.min(1, up.y())));
        var side = new Vector3d(up.x(), 0, up.z());
        // A vector pointing straight up or down has no horizontal direction to keep, so it is
        // returned as is.
        if (tilt <= most || side.lengthSquared() < 1e-12) return new Vector3d(up);
        // When clamped, the result has unit length.
        side.normalize(Math.sin(most));
        return side.add(0, Math.cos(most), 0);
    }

    /** Rotation facing the heading, with forward laid onto the plane and up along its normal. */
    public static Quaterniond orientation(double heading, Vector3dc normal)
    {
        // Heading 0 faces -Z, and the heading turns about Y.
        var forward = new Quaterniond().rotateY(-heading).transform(new Vector3d(0, 0, -1));
        // Sets y so forward lies in the plane; the 0.1 floor on normal.y bounds the lift on
        // near-vertical planes.
        forward.y = -(forward.x * normal.x() + forward.z * normal.z()) / Math.max(0.1, normal.y());
        forward.normalize();
        var right = new Vector3d(forward).cross(normal).normalize();
        // Columns are right, up and back, so local -Z maps onto forward; setFromNormalized needs a
        // unit normal.
        var basis = new Matrix3d().setColumn(0, right).setColumn(1, normal)
            .setColumn(2, new Vector3d(forward).negate());
        return new Quaterniond().setFromNormalized(basis);
    }

    /**
     * The righting floor acts from MOST_TILT minus TILT_MARGIN, that is 40 degrees, onward.
     */
    static final double MOST_TILT = Math.toRadians(52);
    static final double TILT_MARGIN = Math.toRadians(12);

    /**
     * Near the tilt limit, ensures the spin rights the body at least at a minimum rate.
     */
    static void keepUpright(Vector3d spin, Vector3dc upward)
    {
        // 1. axis that rotates upward toward vertical
        var right = new Vector3d(upward).cross(0, 1, 0);
        // An upward that is already vertical needs no righting.
        if (right.lengthSquared() < 1e-8) return;
        right.normalize();

        // 2. calculate tilt from vertical
        double tilt = Math.acos(Math.max(-1, Math.min(1, upward.y())));
        // The floor rises linearly with tilt: -0.5 at 40 degrees, 0 at 52, capped at 0.35 from
        // about 60. Below 52 it only limits spin away from upright.
        var floor = Math.min(0.35, 0.5 * (tilt - MOST_TILT) / TILT_MARGIN);

        // 3. current righting rate.
        double righting = spin.dot(right);

        // only inside the margin and when righting too slowly
        if (tilt <= MOST_TILT - TILT_MARGIN || righting >= floor) return;

        // correction using current velocity
        spin.fma(floor - righting, right);
    }

    /** Exponential moving average of secants, with {@link #GROUND_SMOOTHING} as its time constant. */
    static double trend(double last, double before, double now, double dt)
    {
        // 1. calculate clamped.
        double fresh = Math.max(-8, Math.min(8, (now - before) / dt));
        // dt must be positive. Each secant is clamped to ±8 before blending, with blend fraction 1
        // - exp(-dt / 0.25).
        return last + (fresh - last) * (1 - Math.exp(-dt / GROUND_SMOOTHING));
    }

    private SupportPlane() {}
}

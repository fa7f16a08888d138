// Stand-in for Sable's physics pipeline: keeps the constraints between bodies and enforces them after each step (no solver, no contacts).
package dev.ryanhcode.sable.api.physics;

import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.FreeConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public class PhysicsPipeline {
    private final List<Joint> joints = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public <T extends PhysicsConstraintHandle> T addConstraint(PhysicsPipelineBody body1, PhysicsPipelineBody body2,
                                                               PhysicsConstraintConfiguration<T> configuration) {
        Set<ConstraintJointAxis> locked = EnumSet.noneOf(ConstraintJointAxis.class);
        switch (configuration) {
            case GenericConstraintConfiguration g -> locked.addAll(g.lockedAxes());
            case RotaryConstraintConfiguration r -> locked.addAll(EnumSet.complementOf(EnumSet.of(ConstraintJointAxis.ANGULAR_X)));
            default -> { }
        }
        Joint joint = configuration instanceof RotaryConstraintConfiguration ? new Rotary(body1, body2, configuration, locked)
                : configuration instanceof GenericConstraintConfiguration ? new Generic(body1, body2, configuration, locked)
                : new Free(body1, body2, configuration, locked);
        joints.add(joint);
        return (T) joint;
    }

    /** Copies the pose the pipeline holds for {@code body} into {@code dest}; the world is the identity. */
    public Pose3d readPose(PhysicsPipelineBody body, Pose3d dest) {
        return body instanceof ServerSubLevel sub ? dest.set(sub.logicalPose()) : dest.set(new Pose3d());
    }

    /** Live constraints, in the order they were added. */
    public List<PhysicsConstraintHandle> getConstraints() {
        joints.removeIf(j -> !j.isValid());
        return List.copyOf(joints);
    }

    /** Puts every constrained body back on its joint: anchors joined, locked angles kept, limits and motor targets kept. */
    public void solve(double dt) {
        for (Joint joint : getConstraints().stream().map(Joint.class::cast).toList()) joint.solve(dt);
    }

    private record Motor(double target, double stiffness, double damping, boolean enabled, double max) {}

    private abstract static class Joint implements PhysicsConstraintHandle {
        final PhysicsPipelineBody body1, body2;
        final Vector3d pos1, pos2;
        final Quaterniond rot1, rot2;
        final Set<ConstraintJointAxis> locked;
        final Map<ConstraintJointAxis, double[]> limits = new EnumMap<>(ConstraintJointAxis.class);
        final Map<ConstraintJointAxis, Motor> motors = new EnumMap<>(ConstraintJointAxis.class);
        final Vector3d linearImpulse = new Vector3d(), angularImpulse = new Vector3d();
        boolean removed, contacts = true;

        Joint(PhysicsPipelineBody body1, PhysicsPipelineBody body2, PhysicsConstraintConfiguration<?> c, Set<ConstraintJointAxis> locked) {
            this.body1 = body1;
            this.body2 = body2;
            this.pos1 = new Vector3d(c.pos1());
            this.pos2 = new Vector3d(c.pos2());
            this.rot1 = new Quaterniond(c.rotation1());
            this.rot2 = new Quaterniond(c.rotation2());
            this.locked = locked;
        }

        @Override public void getJointImpulses(Vector3d linear, Vector3d angular) {
            linear.set(linearImpulse);
            angular.set(angularImpulse);
        }

        /**
         * The flag is stored but never read here, whereas in Sable it turns collisions between the
         * joined bodies on or off.
         */
        @Override public void setContactsEnabled(boolean enabled) { contacts = enabled; }

        @Override public void remove() { removed = true; }

        @Override public boolean isValid() { return !removed && alive(body1) && alive(body2); }

        public void setLimit(ConstraintJointAxis axis, double min, double max) { limits.put(axis, new double[]{min, max}); }

        public void setMotor(ConstraintJointAxis axis, double target, double stiffness, double damping, boolean enabled, double max) {
            motors.put(axis, new Motor(target, stiffness, damping, enabled, max));
        }

        private static boolean alive(PhysicsPipelineBody body) {
            return !(body instanceof ServerSubLevel sub) || !sub.isRemoved();
        }

        private static Pose3d pose(PhysicsPipelineBody body) {
            return body instanceof ServerSubLevel sub ? sub.logicalPose() : new Pose3d();
        }

        /** World velocity of {@code body} at world point {@code at}. */
        private static Vector3d velocityAt(PhysicsPipelineBody body, Vector3d at) {
            if (!(body instanceof ServerSubLevel sub)) return new Vector3d();
            RigidBodyHandle h = sub.getPhysicsHandle();
            Vector3d com = sub.logicalPose().transformPosition(sub.getMassTracker().getCenterOfMass(), new Vector3d());
            return new Vector3d(h.getAngularVelocity()).cross(new Vector3d(at).sub(com)).add(h.getLinearVelocity());
        }

        void solve(double dt) {
            if (!(body2 instanceof ServerSubLevel child) || child == body1) return;
            Pose3d p1 = pose(body1), p2 = child.logicalPose();
            RigidBodyHandle handle = child.getPhysicsHandle();
            Quaterniond frame1 = new Quaterniond(p1.orientation()).mul(rot1);
            Quaterniond frame2 = new Quaterniond(p2.orientation()).mul(rot2);
            Quaterniond relative = new Quaterniond(frame1).conjugate().mul(frame2);

            List<ConstraintJointAxis> free = new ArrayList<>();
            for (ConstraintJointAxis a : List.of(ConstraintJointAxis.ANGULAR_X, ConstraintJointAxis.ANGULAR_Y, ConstraintJointAxis.ANGULAR_Z))
                if (!locked.contains(a)) free.add(a);
            Vector3d omega1 = body1 instanceof ServerSubLevel s1 ? new Vector3d(s1.getPhysicsHandle().getAngularVelocity()) : new Vector3d();
            Vector3d omega2 = new Vector3d(handle.getAngularVelocity());
            Vector3d newOmega = new Vector3d(omega2);
            if (free.size() < 3) {
                Quaterniond kept = new Quaterniond();
                newOmega.set(omega1);
                if (free.size() == 1) {
                    ConstraintJointAxis axis = free.getFirst();
                    int i = axis.ordinal() - 3;
                    Vector3d unit = new Vector3d(i == 0 ? 1 : 0, i == 1 ? 1 : 0, i == 2 ? 1 : 0);
                    double component = i == 0 ? relative.x : i == 1 ? relative.y : relative.z;
                    double angle = 2 * Math.atan2(component, relative.w);
                    if (angle > Math.PI) angle -= 2 * Math.PI;
                    if (angle < -Math.PI) angle += 2 * Math.PI;
                    double start = angle;
                    Motor motor = motors.get(axis);
                    // An enabled motor puts the angle straight onto its target, and its damping
                    // and max are never used, unlike Sable's solver, which drives the joint toward
                    // the target over steps.
                    if (motor != null && motor.enabled() && motor.stiffness() > 0 && Double.isFinite(motor.target())) angle = motor.target();
                    double[] limit = limits.get(axis);
                    if (limit != null && limit[0] <= limit[1]) angle = Math.clamp(angle, limit[0], limit[1]);
                    kept.rotationAxis(angle, unit.x, unit.y, unit.z);
                    Vector3d worldAxis = frame1.transform(new Vector3d(unit));
                    // A joint left alone keeps spinning freely about its axis; a driven or stopped one follows its parent.
                    if (angle == start) newOmega.fma(new Vector3d(omega2).sub(omega1).dot(worldAxis), worldAxis);
                }
                p2.orientation().set(new Quaterniond(frame1).mul(kept).mul(new Quaterniond(rot2).conjugate())).normalize();
            }

            Vector3d anchor1 = p1.transformPosition(pos1, new Vector3d());
            Vector3d anchor2 = p2.transformPosition(pos2, new Vector3d());
            Vector3d offset = frame1.transformInverse(new Vector3d(anchor2).sub(anchor1));
            boolean anyLinear = false;
            for (int i = 0; i < 3; i++) {
                ConstraintJointAxis axis = ConstraintJointAxis.values()[i];
                double d = offset.get(i);
                double[] limit = limits.get(axis);
                if (locked.contains(axis)) { d = 0; anyLinear = true; }
                else if (limit != null && limit[0] <= limit[1]) d = Math.clamp(d, limit[0], limit[1]);
                offset.setComponent(i, d);
            }
            Vector3d target = frame1.transform(new Vector3d(offset)).add(anchor1);
            p2.position().add(target.sub(anchor2));

            Vector3d v2 = new Vector3d(handle.getLinearVelocity());
            Vector3d newV = new Vector3d(v2);
            if (anyLinear || free.size() < 3) {
                Vector3d com2 = p2.transformPosition(child.getMassTracker().getCenterOfMass(), new Vector3d());
                Vector3d anchorNow = p1.transformPosition(pos1, new Vector3d());
                Vector3d carried = velocityAt(body1, anchorNow).add(new Vector3d(newOmega).cross(new Vector3d(com2).sub(anchorNow)));
                Vector3d rel = frame1.transformInverse(new Vector3d(v2).sub(carried));
                for (int i = 0; i < 3; i++) if (locked.contains(ConstraintJointAxis.values()[i])) rel.setComponent(i, 0);
                newV.set(carried).add(frame1.transform(rel));
            }
            double mass = child.getMassTracker().getMass();
            linearImpulse.set(newV).sub(v2).mul(mass);
            Matrix3d rotation = new Matrix3d().set(p2.orientation());
            Matrix3d inertia = new Matrix3d(rotation).mul(child.getMassTracker().getInertiaTensor()).mul(new Matrix3d(rotation).transpose());
            inertia.transform(new Vector3d(newOmega).sub(omega2), angularImpulse);
            handle.setVelocity(newV, newOmega);
        }
    }

    private static final class Generic extends Joint implements GenericConstraintHandle {
        Generic(PhysicsPipelineBody a, PhysicsPipelineBody b, PhysicsConstraintConfiguration<?> c, Set<ConstraintJointAxis> locked) { super(a, b, c, locked); }
    }

    private static final class Rotary extends Joint implements RotaryConstraintHandle {
        Rotary(PhysicsPipelineBody a, PhysicsPipelineBody b, PhysicsConstraintConfiguration<?> c, Set<ConstraintJointAxis> locked) { super(a, b, c, locked); }

        /** The rotary joint has one free angle; the axis given is taken to mean it. */
        @Override public void setMotor(ConstraintJointAxis axis, double target, double stiffness, double damping, boolean enabled, double max) {
            super.setMotor(ConstraintJointAxis.ANGULAR_X, target, stiffness, damping, enabled, max);
        }
    }

    private static final class Free extends Joint implements FreeConstraintHandle {
        Free(PhysicsPipelineBody a, PhysicsPipelineBody b, PhysicsConstraintConfiguration<?> c, Set<ConstraintJointAxis> locked) { super(a, b, c, locked); }
    }
}

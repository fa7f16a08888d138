package dev.vellator.roboleg;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/// Masses carried by a body, folded together: their total mass, their moment about the body's own
/// centre, and their inertia about that centre via the parallel-axis theorem.
final class CarriedLoad {

    private final double hull;
    private final Vector3d own;
    private final Vector3d moment = new Vector3d();
    private final Matrix3d loadInertia = new Matrix3d().zero();
    private double carried;

    /// About the body's own centre, with the body's own mass.
    CarriedLoad(final double hull, final Vector3dc own) {
        this.hull = hull;
        this.own = new Vector3d(own);
    }

    /// Folds one mass in, its inertia held about its own centre.
    void add(final double mass, final Vector3dc at, final Matrix3dc inertia) {

        // Written negated so NaN masses are skipped along with zero, negative and infinite ones.
        if (!(mass > 0 && Double.isFinite(mass))) return;
        if (!at.isFinite()) return;
        final var d = new Vector3d(at).sub(own);
        carried += mass;
        moment.fma(mass, d);
        // Each load's own inertia plus its point term gives its inertia about the body's own
        // centre.
        loadInertia.add(inertia).add(point(mass, d));
    }

    double hull() {
        return hull;
    }

    double carried() {
        return carried;
    }

    /// The body's own mass and the carried loads together.
    double mass() {
        return hull + carried;
    }

    /// The combined centre of mass: the body's own centre unless loads are carried.
    Vector3d centre() {
        final var centre = new Vector3d(own);
        // The hull adds no moment because it sits at the own centre. With hull 3 and a load of 1
        // four units along x, the centre moves 1 unit along x.
        if (carried > 0) centre.fma(1 / mass(), moment);
        return centre;
    }

    /// What the loads add to the body's inertia, about the combined centre of mass.
    Matrix3d addedInertia() {
        if (!(carried > 0)) return new Matrix3d().zero();
        final var shift = new Vector3d(moment).div(mass());
        // Moving the whole system's inertia to the combined centre subtracts the total mass at the
        // shift. With hull 3 and a point load of 1 at (4,0,0), the yy term is 16 − 4 = 12.
        return new Matrix3d(loadInertia).sub(point(mass(), shift));
    }

    /// The velocity that the turning rate {@code spin} about {@code about} gives at {@code at}.
    static Vector3d swung(final Vector3dc spin, final Vector3dc about, final Vector3dc at) {
        return new Vector3d(spin).cross(new Vector3d(at).sub(about));
    }

    /// `m(|d|²I − d·dᵀ)`, the inertia of a point mass `m` at offset `d`.
    private static Matrix3d point(final double m, final Vector3dc d) {
        // With m = 2 and d = (0,0,3), this gives diag(18, 18, 0).
        final var x = d.x();
        final var y = d.y();
        final var z = d.z();
        return new Matrix3d(
                y * y + z * z, -x * y, -x * z,
                -x * y, x * x + z * z, -y * z,
                -x * z, -y * z, x * x + y * y)
                .scale(m);
    }
}

package dev.vellator.roboleg;

import java.util.ArrayList;

import net.minecraft.world.phys.Vec3;

/** Pure pieces of the copycat face emitter, split out so the logic the renderer depends on
 *  has something that runs without a client. */
final class CopycatVisuals {
    private CopycatVisuals() {}

    /** Whether the given cube of the given bone is a panel. */
    static boolean panel(int bone, int cube, Vec3 faceNormal) {
        // Only bone 3 with cube 1 or 2 counts as a panel.
        return bone == 3 && (cube == 2 || cube == 1);
    }

    /** The texture axes of a cube face. */
    static Vec3 uAxis(Vec3 faceNormal) {
        // Faces along x use z as u, flipped by the sign of the normal; all other faces use x,
        // flipped on faces pointing toward -z.
        return Math.abs(faceNormal.x) > 0.5 ? new Vec3(0, 0, faceNormal.x > 0 ? -1 : 1)
                : new Vec3(faceNormal.z < -0.5 ? -1 : 1, 0, 0);
    }

    static Vec3 vAxis(Vec3 faceNormal) {
        // Top and bottom faces use z as v; side faces run v down -y, so the texture's top is at
        // the higher y.
        return Math.abs(faceNormal.y) > 0.5 ? new Vec3(0, 0, faceNormal.y > 0 ? 1 : -1)
                : new Vec3(0, -1, 0);
    }

    /** Edge subdivision: {@code 0}, every block boundary the edge crosses,
     *  {@code 1}. */
    static double[] cuts(double from, double to) {
        java.util.List<Double> ts = new ArrayList<>();
        ts.add(0.0);
        double length = to - from;
        if (Math.abs(length) > 1e-8) {
            // Only integer boundaries strictly between the ends count. For example, cuts(0.5, 2.5)
            // gives 0, 0.25, 0.75, 1.
            for (int b = (int) Math.floor(Math.min(from, to)) + 1; b < Math.max(from, to) - 1e-8; b++) {
                double t = (b - from) / length;
                if (t > 1e-8 && t < 1 - 1e-8) ts.add(t);
            }
        }
        ts.add(1.0);
        // An edge running toward lower values yields falling t, so the result is sorted.
        ts.sort(Double::compare);
        return ts.stream().mapToDouble(Double::doubleValue).toArray();
    }

    /** Directional shade weighted by the squared components of the face normal, not its
     *  nearest direction. */
    static double shade(Vec3 worldNormal, double east, double south, double vertical) {
        Vec3 n = worldNormal.normalize();
        // For a unit normal the weights sum to 1, so an axis-aligned normal gets exactly that
        // side's shade.
        return n.x * n.x * east + n.y * n.y * vertical + n.z * n.z * south;
    }
}

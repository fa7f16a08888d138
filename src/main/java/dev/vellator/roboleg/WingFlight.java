package dev.vellator.roboleg;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniondc;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Flight math shared by every ornithopter bearing bound to one synchronizer.
 */
public final class WingFlight {

	private WingFlight() {
	}

	/**
	 * Everything flight logic needs from one sample.
	 * <p>
	 * {@code forward/strafe/turn} are the synchronizer's flight axes. {@code nose} is the
	 * craft's forward direction expressed in the wing's plot frame, so a wing on
	 * another sub-level still lines up. {@code trim} is the wing's balancing scale.
	 */
	public record State(double forward, double strafe, double turn, boolean braking, boolean folded,
			Vec3 nose, double power, double trim) {

		static final State FREE = new State(0, 0, 0, false, false, new Vec3(0, 0, -1), 1, 1);
	}

	/** Cached per-wing thrust trims for one synchronizer. */
	private record Balance(long tick, Map<OrnithopterBearingEntity, Double> scales) {
	}

	/**
	 * Weak keys let a garbage-collected synchronizer drop its trims. invalidate and unload also
	 * clear entries directly.
	 */
	private static final Map<SynchronizerEntity, Balance> BALANCE = Collections.synchronizedMap(new WeakHashMap<>());

	/** Forget one brain's thrust trims so its next sample solves current placement. */
	static void invalidate(SynchronizerEntity brain) {
		BALANCE.remove(brain);
	}

	/** Forget every trim belonging to {@code level}. */
	static void unload(Level level) {
		BALANCE.keySet().removeIf(brain -> brain.getLevel() == level);
	}

	/** The body's center of mass, or the plot's bounding-box center off the server. */
	public static Vector3d center(SubLevel sub) {
		if (sub instanceof ServerSubLevel server)
			return new Vector3d(server.getMassTracker().getCenterOfMass());
		var b = sub.getPlot().getBoundingBox();
		// Treats the box maxima as inclusive block coordinates. For example, min 0 and max 3 span
		// four blocks, so the center is 2.0.
		return new Vector3d((b.minX() + b.maxX() + 1) / 2.0, (b.minY() + b.maxY() + 1) / 2.0,
				(b.minZ() + b.maxZ() + 1) / 2.0);
	}

	/** Current command, fold state, nose, and power for one wing. */
	public static State sample(OrnithopterBearingEntity wing) {
		SynchronizerEntity brain = ModuleNetwork.controller(wing);
		if (brain == null)
			return State.FREE;

		ControlMath.decode(brain.wingInput());
		Direction facing = brain.getBlockState().getValue(SynchronizerBlock.FACING);

		// Carry the synchronizer's nose into the wing's plot frame.
		Vec3 nose = Vec3.atLowerCornerOf(facing.getNormal());
		var origin = Sable.HELPER.getContaining(brain);
		var carrier = Sable.HELPER.getContaining(wing);
		// When both blocks sit in the same sub-level, or both in none, the nose is already in the
		// right frame. Otherwise it goes to world space through the origin's pose, then into the
		// carrier's frame. A null side counts as world space.
		if (origin != carrier) {
			if (origin != null)
				nose = origin.logicalPose().transformNormal(nose);
			if (carrier != null)
				nose = carrier.logicalPose().transformNormalInverse(nose);
		}

		// Wings the balance leaves out, and every wing when auto amplitude is off, keep full scale
		// 1.0.
		double trim = brain.autoAmplitude
				? balance(brain).getOrDefault(wing, 1.0) : 1.0;
		return new State(brain.flightAxis(0), brain.flightAxis(1), brain.flightAxis(2),
				(brain.wingInput() & ControlMath.AIR_BRAKE) != 0,
				brain.wingsFolded, nose, brain.wingPower, trim);
	}

	/**
	 * Thrust trim for the running wings of each rigid body, cached for ten ticks.
	 * A wing's capacity is its sail power to the 1.5th power times its capped speed
	 * times its amplitude; only bodies with at least two running wings are balanced.
	 *
	 * @return per-wing amplitude scale, key absent for wings that are not balanced
	 */
	private static Map<OrnithopterBearingEntity, Double> balance(SynchronizerEntity brain) {
		long now = brain.getLevel().getGameTime();
		Balance cached = BALANCE.get(brain);
		// A result is reused for under ten ticks. One solved at tick 100 serves through 109 and is
		// rebuilt at 110.
		if (cached != null && now - cached.tick < 10)
			return cached.scales;

		var groups = new HashMap<SubLevel, List<OrnithopterBearingEntity>>();
		for (var m : ModuleNetwork.members(brain)) {
			// Only active wings count. Wings outside any sub-level are grouped under a null key.
			if (m.blockEntity instanceof OrnithopterBearingEntity wing && wing.isActive())
				groups.computeIfAbsent(Sable.HELPER.getContaining(wing),
						key -> new ArrayList<>()).add(wing);
		}

		var result = new HashMap<OrnithopterBearingEntity, Double>();
		for (var entry : groups.entrySet()) {
			var sub = entry.getKey();
			var wings = entry.getValue();
			// That null group, client-side groups and lone wings get no entry, so sample falls
			// back to 1.0 for them.
			if (!(sub instanceof ServerSubLevel server) || wings.size() < 2)
				continue;

			var center = server.getMassTracker().getCenterOfMass();
			var arms = new Vector3d[wings.size()];
			var capacity = new double[wings.size()];
			for (int i = 0; i < wings.size(); i++) {
				OrnithopterBearingEntity w = wings.get(i);
				var p = w.getBlockPos();
				arms[i] = new Vector3d(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5).sub(center);
				// Speed is capped at 240. Sail power 4, speed 300 and amplitude 30 give 8 * 240 *
				// 30 = 57600.
				capacity[i] = Math.pow(w.totalSailPower, 1.5) * Math.min(240f, Math.abs(w.getSpeed()))
						* w.amplitude;
			}
			double[] scales = trim(arms, capacity);
			for (int i = 0; i < wings.size(); i++)
				result.put(wings.get(i), scales[i]);
		}
		BALANCE.put(brain, new Balance(now, result));
		return result;
	}

	/**
	 * Iterative thrust allocation that drives the lateral and longitudinal moments
	 * toward zero. An axis along which no wings sit on both sides is ignored.
	 */
	public static double[] trim(Vector3d[] arms, double[] capacity) {
		int n = capacity.length;
		// Copied so that zeroing ignored axes below leaves the caller's vectors unchanged.
		arms = Arrays.stream(arms).map(Vector3d::new)
				.toArray(Vector3d[]::new);
		// Roll uses x and pitch uses z. An axis counts only if wings sit beyond 0.01 on both
		// sides; otherwise that arm component is zeroed and exerts no moment.
		boolean roll = Arrays.stream(arms).anyMatch(arm -> arm.x < -0.01)
				&& Arrays.stream(arms).anyMatch(arm -> arm.x > 0.01);
		boolean pitch = Arrays.stream(arms).anyMatch(arm -> arm.z < -0.01)
				&& Arrays.stream(arms).anyMatch(arm -> arm.z > 0.01);
		for (var arm : arms) {
			if (!roll)
				arm.x = 0;
			if (!pitch)
				arm.z = 0;
		}
		double[] force = capacity.clone();
		double max = Arrays.stream(capacity).max().orElse(0);
		// Arms are divided by the largest horizontal reach, and never by less than 1.
		double radius = 1;
		for (var arm : arms)
			radius = Math.max(radius, Math.hypot(arm.x, arm.z));
		// No capacity, or no wings at all, yields all zeros.
		if (max <= 0)
			return new double[n];
		// The strongest wing starts at 1, and each force stays within 0 to its capacity over max.
		for (int i = 0; i < n; i++)
			force[i] /= max;

		double denominator = 0;
		for (var arm : arms)
			denominator += (arm.x * arm.x + arm.z * arm.z) / (radius * radius);
		// The floor keeps the step finite when every arm is zeroed. The moment is then zero and
		// the loop exits at once.
		denominator = Math.max(denominator, 1e-6);
		// Each of up to 120 steps removes each wing's share of the residual moment along its own
		// arm.
		for (int step = 0; step < 120; step++) {
			double mx = 0, mz = 0;
			for (int i = 0; i < n; i++) {
				mx += force[i] * arms[i].x / radius;
				mz += force[i] * arms[i].z / radius;
			}
			if (mx * mx + mz * mz < 1e-12)
				break;
			for (int i = 0; i < n; i++)
				force[i] = Math.clamp(force[i]
						- ((arms[i].x * mx + arms[i].z * mz) / radius / denominator), 0,
						capacity[i] / max);
		}

		double[] result = new double[n];
		for (int i = 0; i < n; i++)
			result[i] = capacity[i] > 0 ? Math.clamp(force[i] * max / capacity[i], 0, 1) : 0;
		return result;
	}

	/** Folded body-local rotation (see {@link FoldedWingControl#rotation}). */
	public static Quaternionf foldedRotation(Direction facing, Vec3 nose, int facingIndex) {
		return foldedRotation(facing, nose, facingIndex, 0);
	}

	/** Folded body-local rotation with an extra cruise value. */
	public static Quaternionf foldedRotation(Direction facing, Vec3 nose, int facingIndex, float feed) {
		return FoldedWingControl.rotation(facing, nose, facingIndex, feed);
	}

	/**
	 * World-space linear velocity of {@code sub}: the rigid body's velocity when
	 * available, otherwise the pose difference per tick scaled to per second.
	 */
	public static Vector3d velocity(SubLevel sub) {
		if (sub instanceof ServerSubLevel server) {
			RigidBodyHandle body = RigidBodyHandle.of(server);
			if (body != null && body.isValid())
				return new Vector3d(body.getLinearVelocity());
		}

		// Twenty ticks per second: a move of 0.1 blocks in one tick reads as 2 blocks per second.
		return new Vector3d(sub.logicalPose().position())
				.sub(sub.lastPose().position()).mul(20.0);
	}

	/**
	 * Body tilt correction. Braking leans against the current horizontal velocity;
	 * normal input leans along the nose and its right side, and yaw is added per arm.
	 */
	public static Quaternionf tilt(Quaterniondc body, Vector3dc localOmega,
			Vector3dc arm, State state, double maxTiltDegrees) {
		return tilt(body, localOmega, arm, state, maxTiltDegrees, new Vector3d());
	}

	/**
	 * Tilt with the body's world-space velocity available to brake.
	 */
	public static Quaternionf tilt(Quaterniondc body, Vector3dc localOmega,
			Vector3dc arm, State state, double maxTiltDegrees,
			Vector3dc worldVelocity) {
		Vector3d up = body.transformInverse(new Vector3d(0, 1, 0));
		Vector3d nose = new Vector3d(state.nose.x, state.nose.y, state.nose.z);
		// With the default nose (0, 0, -1), right is (1, 0, 0).
		Vector3d right = new Vector3d(nose).cross(new Vector3d(0, 1, 0));

		if (state.braking) {
			double horizontalSpeed = Math.hypot(worldVelocity.x(), worldVelocity.z());
			// Below 0.05, or at a non-finite speed, there is no lean. This also keeps the division
			// on the next line finite.
			if (Double.isFinite(horizontalSpeed) && horizontalSpeed > 0.05) {
				// The lean magnitude is 0.35 times speed, capped at 0.9. Speed 2 gives 0.7; speed
				// 10 gives 0.9.
				double brakeTilt = Math.min(0.9, horizontalSpeed * 0.35) / horizontalSpeed;
				Vector3d worldBrake = new Vector3d(-worldVelocity.x() * brakeTilt, 0,
						-worldVelocity.z() * brakeTilt);
				up.add(body.transformInverse(worldBrake));
			}
		} else {
			// On a level body, full forward input adds 0.577 to a unit up vector, about 30 degrees
			// of lean before the limit.
			up.fma(state.forward * 0.577350269, nose)
					.fma(state.strafe * 0.577350269, right);
		}

		double armLength = Math.max(1, Math.hypot(arm.x(), arm.z()));
		// Braking drops the turn input and damps yaw rate harder. The result stays within ±0.65.
		double yaw = Math.clamp((state.braking ? 0 : state.turn * 0.577350269)
				- localOmega.y() * (state.braking ? 0.40 : 0.12), -0.65, 0.65);
		// Yaw leans each wing sideways to its arm. Arms shorter than 1 get a proportionally
		// smaller lean.
		up.add(yaw * (arm.z() / armLength), 0, yaw * (-arm.x() / armLength));
		return WingGyro.tiltToward(up, maxTiltDegrees);
	}

}

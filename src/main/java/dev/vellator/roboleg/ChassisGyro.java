/*
 * Runs after every solved physics step and, for each sublevel that carries legs, turns a desired
 * angular acceleration into an angular impulse on its rigid body, or only reports why it did not.
 * Per-sublevel memory sits in weak maps keyed by sublevel (STATES, ENGAGE, LAST_TILT, UNFOOTED,
 * OVERHANG), so entries go away with the sublevel. Each tick counts powered and grounded legs,
 * lets the synchronizer act, updates overhang timing, caps spin through steady, then picks a
 * target up vector, gains and trim before converting acceleration to torque. trimFor, supportUpFor
 * and supportHeightFor read the stored state back as copies or derived heights. A separate handler
 * discards tagged entities when they join a server level.
 */
package dev.vellator.roboleg;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePostPhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/** Levels sublevels using angular torque from Sable's solved physics step. */
@EventBusSubscriber(modid = "roboleg")
public final class ChassisGyro {
	/**
	 * Holds heading, filtered support plane and integral trim; entries are cleared when the gyro
	 * is off, when no leg is powered, or after more than 0.6 of step time with zero contacts.
	 */
	private static final WeakHashMap<ServerSubLevel, State> STATES = new WeakHashMap<>();
	/**
	 * Caps used only on the calm path, for the wanted tilt rate and for the tilt acceleration;
	 * both are scaled by grip, so at grip 0.25 they become 0.0875 and 2.0.
	 */
	static final double CALM_RATE = 0.35, CALM_ACCELERATION = 8.0;

	private static final class State {
		/**
		 * heading is the yaw held while not turning; contactLost sums step time spent short of
		 * footing or tipping and is reset once footing returns.
		 */
		double heading, contactLost;
		/**
		 * Low-pass filtered biped lean passed to SupportPlane.pitched; forced to zero for
		 * non-bipeds.
		 */
		double pitch;
		/**
		 * Accumulated tilt correction, added to the acceleration with weight GYRO_INTEGRAL; on the
		 * non-calm path its y stays zero and its length is capped at 0.8.
		 */
		final Vector3d integral = new Vector3d();

		/**
		 * Filtered terrain normal; starts straight up and moves toward each new estimate by the
		 * blend factor.
		 */
		final Vector3d supportUp = new Vector3d(0, 1, 0);

		/**
		 * Smoothed mean support point; null until the first terrain estimate, after which it is
		 * lerped with the same blend as supportUp.
		 */
		Vector3d supportPoint;

		/**
		 * Turn request from the previous tick, so the heading is resynced once more on the tick a
		 * turn stops.
		 */
		boolean turning;

		State(double heading) {
			this.heading = heading;
		}
	}

	/**
	 * When disabled the loop still runs so the synchronizer gets its physics call and legs report
	 * mode 1; only the leveling work is skipped.
	 */
	@SubscribeEvent
	public static void physics(ForgeSablePostPhysicsTickEvent event) {
		boolean enabled = LegConfig.GYRO_ENABLED.get();
		if (!enabled) STATES.clear();
		double dt = event.getTimeStep();
		// Written as !(dt > 0) so NaN is rejected along with zero, negative and infinite steps.
		if (!(dt > 0) || !Double.isFinite(dt)) return;
		SubLevelPhysicsSystem system = event.getPhysicsSystem();
		ServerSubLevelContainer container = SubLevelContainer.getContainer(system.getLevel());
		if (container == null) return;
		for (ServerSubLevel sub : container.getAllSubLevels()) {
			// powered counts extended legs turning at speed at least 1 that are not overstressed;
			// contacts counts those of them that are grounded.
			int powered = 0, contacts = 0;
			List<LegEntity> legs = new ArrayList<>();
			for (LegEntity leg : LegEntity.on(sub)) {
				legs.add(leg);
				if (!leg.retracted() && Math.abs(leg.getSpeed()) >= 1.0f && !leg.isOverStressed()) {
					powered++;
					if (leg.grounded) contacts++;
				}
			}
			// Sublevels without legs are skipped before any map is touched.
			if (legs.isEmpty()) continue;
			SynchronizerEntity brain = SynchronizerEntity.find(sub);
			RigidBodyHandle body = system.getPhysicsHandle(sub);
			if (brain != null && body.isValid()) {
				brain.physics(sub, body, contacts, powered, dt);

				// An airborne verdict overrides the legs' grounded flags for every later decision
				// this tick.
				if (brain.airborne(body)) contacts = 0;
			}
			double overhang = 0.0;
			// Overhang is taken from the first active block-built leg only.
			if (enabled && body.isValid()) {
				for (LegEntity leg : legs)
					if (leg.blockBuilt() && Math.abs(leg.getSpeed()) >= 1.0f && !leg.isOverStressed()) {
						overhang = leg.overhang(sub);
						break;
					}
			}
			// Overhang time accumulates while it exceeds TIP_EXCESS and resets as soon as it does
			// not, so tipping needs TIP_DELAY of uninterrupted overhang.
			if (overhang > TIP_EXCESS) OVERHANG.merge(sub, dt, Double::sum);
			else OVERHANG.remove(sub);
			boolean tipping = tipping(sub);
			// A biped has exactly two powered legs and at least one block-built leg.
			boolean biped = powered == 2 && legs.stream().anyMatch(LegEntity::blockBuilt);

			boolean running = brain != null && brain.builtRun() > 0.05;
			// Contacts needed before leveling: one for bipeds or running machines, two otherwise.
			int footing = biped || running ? 1 : 2;
			if (powered > 0 && enabled && body.isValid()
					&& legs.stream().anyMatch(LegEntity::blockBuilt))
				steady(sub, body, !tipping && contacts < (running ? 1 : 2), guarded(sub, tipping, contacts, dt), dt);
			else LAST_TILT.remove(sub);
			// Mode 4 is the default and survives whenever a later continue skips the torque, e.g.
			// non-finite heading, invalid body or non-finite torque; 1 means disabled, 2
			// unpowered, 3 short of footing, 5 applied, 6 clamped.
			report(legs, 4, contacts, 0.0);
			if (!enabled) {
				report(legs, 1, contacts, 0.0);
				continue;
			}
			if (powered == 0 || sub.isRemoved()) {
				report(legs, 2, contacts, 0.0);
				STATES.remove(sub);
				continue;
			}
			State state = STATES.get(sub);
			if (contacts < footing || tipping) {
				report(legs, 3, contacts, 0.0);

				if (tipping || state == null || state.contactLost > 0.3)
					ENGAGE.put(sub, Math.max(0.0, ENGAGE.getOrDefault(sub, 1.0) - dt / DISENGAGE_TIME));
				if (state != null) {
					state.contactLost += dt;

					// Past 0.3 the trim decays at rate 5, halving in about 0.14 of step time.
					if (state.contactLost > 0.3) state.integral.mul(Math.exp(-5.0 * dt));
					if (contacts == 0 && state.contactLost > 0.6) STATES.remove(sub);
				}
				continue;
			}
			Quaterniondc orientation = sub.logicalPose().orientation();
			if (state == null) {
				double heading = heading(orientation);
				// Without a finite heading no state is created and the tick ends with mode 4.
				if (!Double.isFinite(heading)) continue;
				state = new State(heading);
				STATES.put(sub, state);
			}
			state.contactLost = 0.0;

			// Block-built machines count as calm and use their last planted feet instead of live
			// support points.
			boolean calm = legs.stream().anyMatch(LegEntity::blockBuilt);
			ArrayList<Vector3d> points = new ArrayList<>();
			for (LegEntity leg : legs) {
				if (Math.abs(leg.getSpeed()) < 1.0f || leg.isOverStressed()) continue;

				Vec3 p = calm ? leg.lastPlanted : leg.supportPoint();
				if (p != null) points.add(new Vector3d(p.x, p.y, p.z));
			}
			if (calm && !points.isEmpty()) {
				double middle = LegEntity.middleHeight(points.stream().mapToDouble(p -> p.y).toArray());
				// Each foot height is clamped to within 3 of the middle height, so one foot far
				// off cannot dominate the fitted plane.
				for (Vector3d p : points) p.y = Math.clamp(p.y, middle - 3.0, middle + 3.0);
			}
			Vector3d forward = forwardFor(sub, brain);
			Vector3d terrainUp = SupportPlane.normal(points);
			// Fallback order: fitted plane normal, then grade normal along forward, then straight
			// up for calm machines that have points.
			if (terrainUp == null && calm) terrainUp = SupportPlane.gradeNormal(points, forward);
			if (terrainUp == null && calm && !points.isEmpty()) terrainUp = new Vector3d(0, 1, 0);
			if (terrainUp != null) {
				// blend = 1 - exp(-k*dt) with k 1.5 for built legs and 5 otherwise; at dt 0.05 and
				// k 1.5 this gives about 0.072.
				double blend = 1.0 - Math.exp(-(legs.stream().anyMatch(LegEntity::blockBuilt) ? 1.5 : 5.0) * dt);
				// Calm machines also cap the per-tick step at 0.2*dt; others get a cap of π,
				// leaving the blend as the real limit.
				SupportPlane.approach(state.supportUp, terrainUp, blend, calm ? 0.2 * dt : Math.PI);

				Vector3d mean = new Vector3d();
				for (Vector3d p : points) mean.add(p);
				if (!points.isEmpty()) mean.div(points.size());
				else mean.set(sub.logicalPose().position()).add(0, -2.3, 0);
				if (state.supportPoint == null) state.supportPoint = mean;
				else state.supportPoint.lerp(mean, blend);
			}
			Vector3d lean =
					calm ? SupportPlane.limitTilt(state.supportUp, SupportPlane.SLOPE_TILT) : state.supportUp;
			Vector3d targetUp = brain == null ? lean
					: calm && !biped ? SupportPlane.walkerTarget(lean, forward)
							: SupportPlane.pitchTarget(lean, forward);

			if (biped && body.isValid() && !sub.getMassTracker().isInvalid()) {
				// Lean approaches the walking lean with rate 2 using the same exponential blend
				// form.
				state.pitch += (walkingLean(sub, brain, body, legs, forward) - state.pitch)
						* (1.0 - Math.exp(-2.0 * dt));
				targetUp = SupportPlane.pitched(targetUp, forward, state.pitch);
			}
			else state.pitch = 0.0;
			double targetTurn = brain == null ? 0.0 : brain.turnRate();
			boolean turning = Math.abs(targetTurn) > 1e-5;
			double currentHeading = heading(orientation);
			// During a turn, and on the tick it ends, the held heading follows the actual yaw, so
			// yaw hold resumes where the turn stopped.
			if (brain != null && (turning || state.turning) && Double.isFinite(currentHeading))
				state.heading = currentHeading;
			state.turning = turning;
			MassData mass = sub.getMassTracker();
			if (!body.isValid() || mass.isInvalid()) continue;
			Vector3d omega = new Vector3d(body.getAngularVelocity());
			boolean parking = legs.stream().anyMatch(l -> l.parked);

			Vector3d measuredUp = orientation.transform(new Vector3d(0.0, 1.0, 0.0));
			// The cross product dotted with forward isolates the roll part of the tilt error as a
			// sine.
			double rollDeviation = Math.abs(new Vector3d(measuredUp).cross(targetUp).dot(forward));
			// Gain ramps from 1 to 6 as roll error goes from 2° to about 6°; at 4° the fraction is
			// about 0.5, giving 3.5.
			double rollGain = 1.0 + 5.0
					* Math.max(0.0, Math.min(1.0,
							(rollDeviation - Math.sin(Math.toRadians(2.0)))
									/ Math.sin(Math.toRadians(4.0))));
			// Steep support (up.y below 0.94, about 20° of slope) forces a gain of at least 10;
			// parking always uses 1.
			double terrainGain = parking ? 1.0
					: Math.max(rollGain, state.supportUp.y < 0.94 ? 10.0 : 1.0);
			// E.g. a configured limit of 5 with gain 10 gives 50; never above 80.
			double accelerationLimit = Math.min(80.0, LegConfig.GYRO_MAX_ACCELERATION.get()
					* (parking ? LegConfig.GYRO_PARKING_BOOST.get() : terrainGain));
			// Strength scales with the gain and damping with its square root, keeping damping over
			// the square root of stiffness unchanged.
			Vector3d alpha = GyroControl.acceleration(orientation, omega, state.heading,
					LegConfig.GYRO_STRENGTH.get() * terrainGain,
					LegConfig.GYRO_DAMPING.get() * Math.sqrt(terrainGain), LegConfig.GYRO_YAW_STRENGTH.get(),
					LegConfig.GYRO_YAW_DAMPING.get(), accelerationLimit, targetUp);

			if (brain != null) {
				double response = Math.max(12.0, LegConfig.GYRO_YAW_DAMPING.get());
				// With a synchronizer, yaw is replaced by steering toward its turn rate, with a
				// response of at least 12.
				alpha.y = GyroControl.steering(currentHeading, state.heading, omega.y, targetTurn, turning,
						LegConfig.GYRO_YAW_STRENGTH.get(), response);
			}
			Vector3d up = orientation.transform(new Vector3d(0.0, 1.0, 0.0));

			if (calm) SupportPlane.calmTrim(state.integral, up, targetUp, LegConfig.GYRO_INTEGRAL.get(), dt);
			else if (up.y > 0.7) {
				Vector3d trim = new Vector3d(up).cross(targetUp).mul(dt);
				state.integral.add(trim);
				state.integral.y = 0.0;
				if (state.integral.length() > 0.8) state.integral.normalize(0.8);
			}
			// On the calm path x and z are overwritten below by a term that already includes this
			// trim.
			alpha.fma(LegConfig.GYRO_INTEGRAL.get(), state.integral);

			if (!calm && !parking && LegConfig.GYRO_WALKING_ASSIST.get()) {
				double rollError = new Vector3d(up).cross(targetUp).dot(forward);
				// Extra roll feedback along forward: 32 per unit of roll error minus 5 per unit of
				// roll rate.
				alpha.fma(32.0 * rollError - 5.0 * omega.dot(forward), forward);
			}
			if (calm) {
				// ENGAGE climbs from 0 to 1 over ENGAGE_TIME; grip never drops below 0.25, so some
				// leveling always remains.
				double engaged = Math.min(1.0, ENGAGE.getOrDefault(sub, 1.0) + dt / ENGAGE_TIME);
				ENGAGE.put(sub, engaged);
				double grip = Math.max(0.25, engaged);
				Vector3d want = new Vector3d(up).cross(targetUp).mul(2.0);
				want.y = 0.0;
				if (want.length() > CALM_RATE * grip) want.normalize(CALM_RATE * grip);
				// Leveling drives x and z spin toward twice the tilt error, capped, with gain 6
				// plus trim, then caps the result again.
				Vector3d level = new Vector3d(want.x - omega.x, 0, want.z - omega.z)
						.mul(6.0).fma(LegConfig.GYRO_INTEGRAL.get(), state.integral);
				level.y = 0.0;
				if (level.length() > CALM_ACCELERATION * grip) level.normalize(CALM_ACCELERATION * grip);
				alpha.x = level.x;
				alpha.z = level.z;
			}
			// Calm tilt is already capped, so only yaw is clamped; otherwise the whole vector is
			// scaled down.
			if (calm) alpha.y = Math.clamp(alpha.y, -accelerationLimit, accelerationLimit);
			else if (alpha.length() > accelerationLimit) alpha.normalize(accelerationLimit);
			// The horizontal part is taken before alpha is transformed in place, for the machine
			// load's added inertia.
			Vector3d tilting = orientation.transformInverse(new Vector3d(alpha.x, 0.0, alpha.z));
			// Converts alpha in place to the body frame, where the inertia tensor is expressed.
			orientation.transformInverse(alpha);
			Vector3d localOmega = orientation.transformInverse(new Vector3d(omega));
			Vector3d angularMomentum = mass.getInertiaTensor().transform(localOmega, new Vector3d());
			// Euler's rotation equation: I·alpha plus omega × (I·omega), plus the load's inertia
			// acting on the tilt part.
			Vector3d torque = mass.getInertiaTensor().transform(alpha, new Vector3d())
					.add(localOmega.cross(angularMomentum, new Vector3d()))
					.add(MachineLoad.of(sub).addedInertia().transform(tilting));
			double size = torque.length();
			if (!Double.isFinite(size)) continue;
			double limit = LegConfig.GYRO_MAX_TORQUE.get();
			// Scales the torque to GYRO_MAX_TORQUE without changing its direction; the impulse is
			// torque times dt.
			if (size > limit) torque.mul(limit / size);
			body.applyAngularImpulse(torque.mul(dt));
			if (parking && contacts >= 3 && LegConfig.GYRO_LEVEL_ASSIST.get()) {

				// Pose is read from the physics pipeline rather than the logical pose, so the
				// teleport starts from the solved state.
				Pose3d actual = system.getPipeline().readPose(sub, new Pose3d());
				Quaterniond actualOrientation = actual.orientation();
				double yaw = GyroControl.heading(actualOrientation);
				if (Double.isFinite(yaw)) {
					Quaterniond upright = SupportPlane.orientation(yaw, targetUp);
					double angle = 2.0 * Math.acos(Math.min(1.0, Math.abs(actualOrientation.dot(upright))));
					double blend = 1.0 - Math.exp(-12.0 * dt);
					// Each tick rotates by the smaller of the blend and 0.2°; a 2° error gives
					// blend 0.1, i.e. 0.2° of correction.
					if (angle > 1.0e-8) blend = Math.min(blend, Math.toRadians(0.2) / angle);
					Quaterniond corrected = new Quaterniond(actualOrientation).slerp(upright, blend);
					body.teleport(new Vector3d(actual.position()), corrected);
					Vector3d spin = new Vector3d(body.getAngularVelocity());
					// Brakes only x and z spin after the teleport, leaving yaw untouched.
					double brake = 1.0 - Math.exp(-8.0 * dt);
					body.addLinearAndAngularVelocity(new Vector3d(),
							new Vector3d(-spin.x * brake, 0.0, -spin.z * brake));
				}
			}
			// Effort reports the torque size before clamping, capped at the limit.
			report(legs, size > limit ? 6 : 5, contacts, Math.min(size, limit));
		}
	}

	/**
	 * Averages hip and rest-foot positions of active legs from their block positions, then passes
	 * forward speed, how far the load centre sits ahead of the feet along the facing, and centre
	 * height over the hips to SupportPlane.walkingLean.
	 */
	private static double walkingLean(ServerSubLevel sub, SynchronizerEntity brain, RigidBodyHandle body,
			List<LegEntity> legs, Vector3d forward) {
		Vector3d flat = new Vector3d(forward.x, 0, forward.z);
		// A forward vector with almost no horizontal part yields no lean.
		if (flat.lengthSquared() < 1.0e-8) return 0.0;
		double pace = new Vector3d(body.getLinearVelocity()).dot(flat.normalize());
		Vector3d hips = new Vector3d(), feet = new Vector3d();
		int count = 0;
		for (LegEntity leg : legs) {
			if (leg.retracted() || Math.abs(leg.getSpeed()) < 1.0f || leg.isOverStressed()) continue;
			Vec3 origin = Vec3.atLowerCornerOf(leg.getBlockPos());
			Vec3 hip = origin.add(leg.localHip());
			Vec3 foot = origin.add(leg.localRestFoot());
			hips.add(hip.x, hip.y, hip.z);
			feet.add(foot.x, foot.y, foot.z);
			count++;
		}
		if (count == 0) return 0.0;
		hips.div(count);
		feet.div(count);
		Direction direction = brain == null ? Direction.NORTH :
				brain.getBlockState().getValue(SynchronizerBlock.FACING);
		Vector3d centre = MachineLoad.of(sub).centre();
		double ahead = (centre.x - feet.x) * direction.getStepX()
				+ (centre.z - feet.z) * direction.getStepZ();
		return SupportPlane.walkingLean(pace, ahead, centre.y - hips.y);
	}

	/**
	 * ENGAGE is an authority factor from 0 to 1 that defaults to 1; LAST_TILT holds steady's last
	 * tilt velocity; UNFOOTED holds step time since last contact.
	 */
	private static final WeakHashMap<ServerSubLevel, Double> ENGAGE = new WeakHashMap<>();
	private static final WeakHashMap<ServerSubLevel, Vector3d> LAST_TILT = new WeakHashMap<>();
	private static final WeakHashMap<ServerSubLevel, Double> UNFOOTED = new WeakHashMap<>();

	private static boolean guarded(ServerSubLevel sub, boolean tipping, int contacts, double dt) {
		// A sublevel with no entry starts as 1.0 unfooted, so it is unguarded until a contact
		// appears.
		double since = contacts > 0 ? 0.0 : UNFOOTED.getOrDefault(sub, 1.0) + dt;
		UNFOOTED.put(sub, since);
		return !tipping && since < 0.6;
	}

	/**
	 * Sets angular velocity directly: yaw is clamped to SPIN_LIMIT, tilt changes by at most
	 * TILT_ACCELERATION*dt per tick (0.075 at dt 0.05) and stays below TILT_LIMIT; both decay when
	 * unsupported.
	 */
	private static void steady(ServerSubLevel sub, RigidBodyHandle body, boolean unsupported,
			boolean guarded, double dt) {
		Vector3d spin = new Vector3d(body.getAngularVelocity());
		if (!spin.isFinite()) return;
		double yaw = Math.clamp(spin.y * (unsupported ? Math.exp(-8.0 * dt) : 1.0), -SPIN_LIMIT, SPIN_LIMIT);
		Vector3d tilt = new Vector3d(spin.x, 0.0, spin.z);
		if (unsupported) tilt.mul(Math.exp(-2.0 * dt));
		Vector3d last = LAST_TILT.get(sub);
		if (last != null) {
			Vector3d step = new Vector3d(tilt).sub(last);
			if (step.length() > TILT_ACCELERATION * dt)
				tilt.set(last).add(step.normalize(TILT_ACCELERATION * dt));
		}
		if (tilt.length() > TILT_LIMIT) tilt.normalize(TILT_LIMIT);
		if (guarded) SupportPlane.keepUpright(tilt,
				sub.logicalPose().orientation().transform(new Vector3d(0, 1, 0)));
		// Stored after keepUpright, so next tick's limiter compares against the velocity actually
		// applied.
		LAST_TILT.put(sub, new Vector3d(tilt));
		Vector3d change = new Vector3d(tilt.x, yaw, tilt.z).sub(spin);
		// Tiny changes are skipped; the horizontal part is passed to MachineLoad.swing.
		if (change.lengthSquared() > 1.0e-12) {
			body.addLinearAndAngularVelocity(new Vector3d(), change);
			MachineLoad.swing(sub, new Vector3d(change.x, 0.0, change.z));
		}
	}

	/**
	 * A strongly tilted orientation is first rotated so its up vector becomes world up, so yaw is
	 * read from an upright version.
	 */
	static double heading(Quaterniondc orientation) {
		Vector3d up = orientation.transform(new Vector3d(0, 1, 0));
		if (up.y > 0.5) return GyroControl.heading(orientation);
		return GyroControl.heading(new Quaterniond().rotationTo(up, new Vector3d(0, 1, 0)).mul(orientation));
	}

	private static void report(List<LegEntity> legs, int mode, int contacts, double effort) {
		for (LegEntity leg : legs) {
			leg.gyroMode = mode;
			leg.gyroContacts = contacts;
			leg.gyroEffort = effort;
		}
	}

	/**
	 * Drops the state so the next grounded tick recaptures the heading.
	 */
	static void forget(ServerSubLevel sub) {
		STATES.remove(sub);
	}

	/**
	 * Returns copies, so callers cannot change the stored state; zero trim or straight up without
	 * state.
	 */
	static Vector3d trimFor(ServerSubLevel sub) {
		State state = STATES.get(sub);
		return state == null ? new Vector3d() : new Vector3d(state.integral);
	}

	static Vector3d supportUpFor(ServerSubLevel sub) {
		State state = STATES.get(sub);
		return state == null ? new Vector3d(0, 1, 0) : new Vector3d(state.supportUp);
	}

	/**
	 * Uses the synchronizer's facing, or north without one, rotated into world space by the
	 * sublevel pose.
	 */
	private static Vector3d forwardFor(ServerSubLevel sub, SynchronizerEntity brain) {
		Direction direction = brain == null ? Direction.NORTH :
				brain.getBlockState().getValue(SynchronizerBlock.FACING);
		return sub.logicalPose().transformNormal(new Vector3d(
				direction.getStepX(), 0, direction.getStepZ())).normalize();
	}

	/**
	 * Returns base without state, support point or synchronizer. The plane height at the centre of
	 * mass is point.y - (n.x*dx + n.z*dz)/n.y; if it is more than 0.5 above the probed floor, the
	 * point is lowered by the excess, e.g. 65.2 over floor 64 lowers it 0.7.
	 */
	static double supportHeightFor(ServerSubLevel sub, Vec3 hip, double footY, double base) {
		State state = STATES.get(sub);
		SynchronizerEntity brain = SynchronizerEntity.find(sub);
		if (state == null || state.supportPoint == null || brain == null) return base;
		Vector3d center = sub.logicalPose().transformPosition(
				sub.getMassTracker().getCenterOfMass(), new Vector3d());
		Vector3d point = new Vector3d(state.supportPoint);

		Vec3 floor = TerrainProbe.surface(sub, center.x, center.z,
				center.y - 0.3, center.y - 8.0);
		if (floor != null) {
			double predicted = point.y - (state.supportUp.x * (center.x - point.x)
					+ state.supportUp.z * (center.z - point.z)) / state.supportUp.y;
			if (predicted > floor.y + 0.5) point.y -= predicted - (floor.y + 0.5);
		}
		return SupportPlane.suspensionHeight(base, state.supportUp, forwardFor(sub, brain), point,
				center, new Vector3d(hip.x, hip.y, hip.z), footY);
	}

	private ChassisGyro() {}

	@SubscribeEvent
	public static void cleanSeats(EntityJoinLevelEvent event) {
		// Server side only: tagged entities are cancelled and discarded as they join.
		if (!event.getLevel().isClientSide
				&& event.getEntity().getTags().contains("roboleg_pilot_anchor")) {
			event.setCanceled(true);
			event.getEntity().discard();
		}
	}

	/**
	 * Step time of continuous overhang beyond TIP_EXCESS.
	 */
	private static final Map<ServerSubLevel, Double> OVERHANG = new WeakHashMap<>();

	/**
	 * Caps used by steady for yaw spin, tilt spin and tilt spin change per unit of step time.
	 */
	static final double SPIN_LIMIT = 2.0, TILT_LIMIT = 0.5, TILT_ACCELERATION = 1.5;

	static final double DISENGAGE_TIME = 0.4, ENGAGE_TIME = 1.2;

	static final double PERCH = 3.0;

	/**
	 * TIP_EXCESS is the overhang threshold; TIP_DELAY is how long it must persist.
	 */
	static final double TIP_DELAY = 0.25, TIP_EXCESS = 0.25;

	static boolean tipping(ServerSubLevel sub) {
		return OVERHANG.getOrDefault(sub, 0.0) >= TIP_DELAY;
	}
}

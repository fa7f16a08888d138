package dev.vellator.roboleg;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleFunction;
import java.util.function.DoublePredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * One leg as a chain of hinges from the hip down to a foot block, together with
 * the inverse kinematics that drives it.
 */
final class LegChain {

    /** The most hinges a chain is walked through from the hip. */
    static final int MAX_JOINTS = 8;

    /** The largest body volume, in blocks, that is scanned for hinges and a foot. */
    static final int MAX_SCAN = 4096;

    /** The most the foot is allowed to move towards the target in one step. */
    static final double MAX_FOOT_STEP = 0.4;

    /** How far the foot may be moved in one step. */
    double footStep = MAX_FOOT_STEP;

    /** The rate the joints are paced at while the leg is driven. */
    double jointRate = 10.0;

    /** Every hinge from the hip down to the foot, in order. */
    final List<TurretBearingEntity> joints;

    /**
     * The body the foot block sits on, and the foot's position in that body's plot.
     */
    final SubLevel footBody;
    final BlockPos foot;

    /** One turning axis of a joint: one for a hinge or bearing, three for a ball. */
    private record Turn(TurretBearingEntity joint, int axis) {
    }

    /** Every turning axis of the chain, in joint order. */
    private final List<Turn> turns;

    /** Where the foot was last aimed, relative to the root pin, to tell how far the target moved. */
    private Vec3 lastAim;

    /** Which of the two sole marks is levelled, picked once on the first step and held after. */
    private int markSide = -1;

    /** The heading the foot held on the last planted step, or null when it was not planted. */
    private Vec3 heldHeading;

    /** How far a planted foot's heading may be turned away from the one it held. */
    static final double MOST_TWIST = Math.toRadians(45);

    /** How much of the heading correction a planted foot is given in one step. */
    static final double LEG_SHARE = 0.5;

    /** How far the last solve moved the foot, and how far it was sent after the trims. */
    double solvedMove;
    double sentMove;
    /** How much closer to the target the last solve brought the foot. */
    double solvedGain;
    /** Whether the last step kept a pose it already had rather than solving a fresh one. */
    boolean keptPose;

    /** Trimmed for moving the foot further than it brought it towards the target. */
    boolean cutUseless;
    /** Shortened to {@link #footStep}. */
    boolean cutStep;
    /** Brought back because the move folded or raised the leg too far. */
    boolean cutUnfold;

    /** How little the target may move for the foot to count as holding still. */
    static final double STILL = 0.08;

    /** The same for a leg with a ball in it. */
    static final double BALL_STILL = 0.3;

    /** The most bodies {@link #pending} looks through. */
    static final int MAX_BODIES = 24;

    /** How far, in degrees, a pelvis hinge may be swayed off its rest. */
    static final double MOST_SWAY = 45.0;

    static final double ACROSS = 0.5;

    /** How far, in degrees, a cross ankle may be turned to level the foot. */
    static final double MOST_ANKLE_TILT = 40;

    double nearest;

    /** Whether the chain holds a ball joint. */
    boolean hasBall() {
        // Each ball adds two turns beyond its joint, so more turns than joints means a ball is
        // present.
        return turns.size() > joints.size();
    }

    /** The angle each turn was sent and the angle it is held at, for the read out. */
    String turnTrace() {
        StringBuilder text = new StringBuilder();
        double[] ball = null;
        for (int i = 0; i < turns.size(); i++) {
            Turn turn = turns.get(i);
            ball = ballFor(i, ball);
            text.append(String.format(Locale.ROOT, " %s%.0f/%.0f",
                    turn.joint instanceof LegBallEntity ? "b" : "", sent(turn), held(turn, ball)));
        }
        return text.toString();
    }

    private LegChain(List<TurretBearingEntity> joints, SubLevel footBody, BlockPos foot) {
        this.joints = joints;
        this.footBody = footBody;
        this.foot = foot;
        ArrayList<Turn> all = new ArrayList<>();
        for (TurretBearingEntity joint : joints) {
            for (int i = 0; i < (joint instanceof LegBallEntity ? LegBallEntity.AXES : 1); i++) {
                all.add(new Turn(joint, i));
            }
        }
        this.turns = List.copyOf(all);
    }

    /** Where an axis runs, in the world as it is now. */
    private static Vec3 pivot(Turn turn) {
        return position(Sable.HELPER.getContaining(turn.joint), turn.joint.getBlockPos().getCenter());
    }

    /**
     * Where a turning axis points in the world as it is now. A ball's later axes
     * are carried through the turns of its earlier ones.
     */
    private static Vec3 present(Turn turn) {
        return present(turn, turn.joint instanceof LegBallEntity ball ? ballAngles(ball) : null);
    }

    /** {@link #present} with the ball's angles already read. */
    private static Vec3 present(Turn turn, double[] angles) {
        Vec3 axis;
        if (turn.joint instanceof LegBallEntity ball) {
            BlockState state = ball.getBlockState();
            axis = LegBallEntity.baseAxis(state, turn.axis);
            // A ball's later axes are turned by its earlier angles, innermost first.
            for (int i = turn.axis - 1; i >= 0; i--) {
                axis = IkSolver.rotate(axis, Vec3.ZERO, LegBallEntity.baseAxis(state, i), Math.toRadians(angles[i]));
            }
        } else {
            axis = axis(turn.joint);
        }
        return direction(Sable.HELPER.getContaining(turn.joint), axis).normalize();
    }

    /** The angle a turn is held at, measured off the physics. */
    private static double held(Turn turn, double[] angles) {
        return turn.joint instanceof LegBallEntity ? angles[turn.axis] : measured(turn.joint, child(turn.joint));
    }

    /**
     * The ball's three angles for turn {@code i}, reused from {@code last} while
     * the previous turn belongs to the same ball, or null for other joints.
     */
    private double[] ballFor(int i, double[] last) {
        TurretBearingEntity joint = turns.get(i).joint;
        return joint instanceof LegBallEntity ball
                ? i > 0 && turns.get(i - 1).joint == joint ? last : ballAngles(ball)
                : null;
    }

    /** What a turn was last told to be. */
    private static double sent(Turn turn) {
        return turn.joint instanceof LegBallEntity ball ? ball.angle(turn.axis) : turn.joint.getTargetAngleDegrees();
    }

    /**
     * What a ball is actually doing, worked back off where its child is pointing,
     * or the angles it was sent when that cannot be read.
     */
    private static double[] ballAngles(LegBallEntity ball) {
        SubLevel child = child(ball);
        if (child != null) {
            HingeFrame frame = HingeFrame.of(ball.getBlockState());
            SubLevel parent = Sable.HELPER.getContaining(ball);
            Vec3[] axes = {frame.right(), frame.up(), frame.front()};
            Vec3[] images = new Vec3[3];
            for (int i = 0; i < 3; i++) {
                Vec3 world = direction(child, axes[i]);
                // The child's axes are brought into the parent's frame, then into the ball's own
                // frame.
                images[i] = frame.local(parent == null ? world : parent.logicalPose().transformNormalInverse(world));
            }
            double[] angles = IkSolver.ballTurns(images[0], images[1], images[2]);
            if (angles != null) {
                return angles;
            }
        }
        // The sent angles are used when the ball carries nothing or the read angles are
        // degenerate.
        return new double[] { ball.angle(0), ball.angle(1), ball.angle(2) };
    }

    /** Where a turn sits by default, from the joint's own rest pose. */
    private static int rest(Turn turn) {
        return turn.joint instanceof LegBallEntity ball ? ball.restDegrees(turn.axis) : turn.joint.restDegrees();
    }

    /**
     * The legs hanging off a hip.
     *
     * @param pelvis the hinges shared above a fork, empty when there is no fork
     * @param legs   every leg that reaches a foot
     */
    record Tree(List<TurretBearingEntity> pelvis, List<LegChain> legs) {

        /** Whether there is more than one leg. */
        boolean branched() {
            return legs.size() > 1;
        }
    }

    /** The leg hinge next to the hip on the hip's own body, or null if there is none. */
    private static TurretBearingEntity root(LegEntity hip) {
        Level level = hip.getLevel();
        if (level == null) {
            return null;
        }
        SubLevel hipBody = Sable.HELPER.getContaining(hip);
        for (Direction side : Direction.values()) {
            if (level.getBlockEntity(hip.getBlockPos().relative(side)) instanceof LegJoint
                    && level.getBlockEntity(hip.getBlockPos().relative(side)) instanceof TurretBearingEntity hinge
                    && Sable.HELPER.getContaining(hinge) == hipBody) {
                return hinge;
            }
        }
        return null;
    }

    /** What a scan found on one body: the foot, the assembled hinges and whether any hinge is unassembled. */
    private record Scan(SubLevel body, BlockPos foot, List<TurretBearingEntity> joints, boolean loose) {
    }

    /**
     * Scans the body a joint carries for a foot and for the leg hinges on it,
     * closest to the joint's plate first. Null when the joint carries no body or
     * the body is larger than {@link #MAX_SCAN}.
     */
    private static Scan scan(Level level, TurretBearingEntity joint) {
        SubLevel body = child(joint);
        if (body == null) {
            return null;
        }
        var b = body.getPlot().getBoundingBox();
        // The extent is inclusive, hence the +1. The product is in long so a huge plot cannot
        // overflow int. A 16×16×16 body is exactly 4096 and is still scanned.
        long volume = (long) (b.maxX() - b.minX() + 1) * (b.maxY() - b.minY() + 1) * (b.maxZ() - b.minZ() + 1);
        if (volume > MAX_SCAN) {
            return null;
        }
        BlockPos foot = null;
        boolean loose = false;
        ArrayList<TurretBearingEntity> joints = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ())) {
            // Only the first foot in iteration order is kept. Later foot blocks fall to the joint
            // test, which they do not pass as joints.
            if (level.getBlockState(pos).getBlock() instanceof LegFootBlock && foot == null) {
                foot = pos.immutable();
            } else if (level.getBlockEntity(pos) instanceof LegJoint
                    && level.getBlockEntity(pos) instanceof TurretBearingEntity hinge
                    && Sable.HELPER.getContaining(hinge) == body) {
                // Any unassembled hinge on the body marks the scan loose, and tree and walk then
                // give up rather than build a partial chain.
                if (!hinge.isAssembled()) {
                    loose = true;
                } else {
                    joints.add(hinge);
                }
            }
        }
        /* Closest to the plate first, so the order does not depend on the block iteration. */
        BlockPos plate = joint.getPlatePos();
        if (plate != null) {
            // Sorting by distance to the plate makes the order independent of block iteration.
            // Equal distances keep their scan order because List.sort is stable.
            joints.sort(Comparator.comparingDouble(h -> h.getBlockPos().distSqr(plate)));
        }
        return new Scan(body, foot, joints, loose);
    }

    /** The leg hanging off this hip, or null if there is not exactly one. */
    static LegChain find(LegEntity hip) {
        Tree tree = tree(hip);
        // A fork yields null here, since it has no single leg.
        return tree == null || tree.branched() ? null : tree.legs().getFirst();
    }

    /**
     * Walks out from the hip through one hinge at a time until a foot is found,
     * or until a body holds more than one hinge, where each is walked as its own
     * leg.
     */
    static Tree tree(LegEntity hip) {
        Level level = hip.getLevel();
        if (level == null || Sable.HELPER.getContaining(hip) == null) {
            return null;
        }
        TurretBearingEntity root = root(hip);
        if (root == null) {
            return null;
        }
        ArrayList<TurretBearingEntity> joints = new ArrayList<>();
        TurretBearingEntity joint = root;
        // At most MAX_JOINTS hinges are walked. A chain that uses them all without reaching a foot
        // yields null.
        while (joint != null && joints.size() < MAX_JOINTS) {
            Scan found = scan(level, joint);
            if (found == null) {
                return null;
            }
            joints.add(joint);
            if (found.loose()) {
                return null;
            }
            if (found.foot() != null) {
                return new Tree(List.of(), List.of(new LegChain(List.copyOf(joints), found.body(), found.foot())));
            }
            // Two or more hinges on one body make a fork. Each branch is walked with the hinges
            // left, and branches that reach no foot are dropped.
            if (found.joints().size() > 1) {
                ArrayList<LegChain> legs = new ArrayList<>();
                for (TurretBearingEntity start : found.joints()) {
                    LegChain leg = walk(level, start, MAX_JOINTS - joints.size());
                    if (leg != null) {
                        legs.add(leg);
                    }
                }
                if (legs.isEmpty()) {
                    return null;
                }
                /* A single branch that reaches a foot is one leg through the whole chain. */
                if (legs.size() == 1) {
                    ArrayList<TurretBearingEntity> all = new ArrayList<>(joints);
                    all.addAll(legs.getFirst().joints);
                    return new Tree(List.of(), List.of(new LegChain(List.copyOf(all),
                            legs.getFirst().footBody, legs.getFirst().foot)));
                }
                return new Tree(List.copyOf(joints), List.copyOf(legs));
            }
            // A body with no hinges and no foot ends the walk, and the method returns null.
            joint = found.joints().isEmpty() ? null : found.joints().getFirst();
        }
        return null;
    }

    /**
     * Walks one limb the rest of the way to its foot, through no more than
     * {@code most} hinges.
     */
    private static LegChain walk(Level level, TurretBearingEntity start, int most) {
        ArrayList<TurretBearingEntity> joints = new ArrayList<>();
        TurretBearingEntity joint = start;
        // At least one hinge is tried even when the budget is spent, so a fork at the cap can
        // still reach a foot on the next body.
        while (joint != null && joints.size() < Math.max(1, most)) {
            Scan found = scan(level, joint);
            if (found == null) {
                return null;
            }
            joints.add(joint);
            if (found.loose()) {
                return null;
            }
            if (found.foot() != null) {
                return new LegChain(List.copyOf(joints), found.body(), found.foot());
            }
            joint = found.joints().isEmpty() ? null : found.joints().getFirst();
        }
        return null;
    }

    /**
     * The nearest unassembled leg hinges out from the hip, or an empty list when
     * there are none.
     */
    static List<TurretBearingEntity> pending(LegEntity hip) {
        Level level = hip.getLevel();
        if (level == null) {
            return List.of();
        }
        TurretBearingEntity joint = root(hip);
        if (joint == null) {
            return List.of();
        }
        if (!joint.isAssembled()) {
            return List.of(joint);
        }
        /* Level by level, so the closest unassembled hinges are returned. */
        ArrayList<TurretBearingEntity> frontier = new ArrayList<>(List.of(joint));
        HashSet<SubLevel> seen = new HashSet<>();
        for (int depth = 0; depth < MAX_JOINTS && !frontier.isEmpty(); depth++) {
            ArrayList<TurretBearingEntity> loose = new ArrayList<>();
            ArrayList<TurretBearingEntity> next = new ArrayList<>();
            for (TurretBearingEntity upper : frontier) {
                SubLevel body = child(upper);
                // A body already seen is skipped. The body is added before the size check, so
                // scanning stops after MAX_BODIES bodies.
                if (body == null || !seen.add(body) || seen.size() > MAX_BODIES) {
                    continue;
                }
                var b = body.getPlot().getBoundingBox();
                long volume = (long) (b.maxX() - b.minX() + 1) * (b.maxY() - b.minY() + 1) * (b.maxZ() - b.minZ() + 1);
                if (volume > MAX_SCAN) {
                    continue;
                }
                for (BlockPos pos : BlockPos.betweenClosed(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ())) {
                    if (level.getBlockEntity(pos) instanceof LegJoint
                            && level.getBlockEntity(pos) instanceof TurretBearingEntity hinge
                            && Sable.HELPER.getContaining(hinge) == body) {
                        if (!hinge.isAssembled()) {
                            loose.add(hinge);
                        } else {
                            next.add(hinge);
                        }
                    }
                }
            }
            // The first depth with any unassembled hinge is returned whole, so the closest ones
            // are reported together.
            if (!loose.isEmpty()) {
                return loose;
            }
            frontier = next;
        }
        return List.of();
    }

    /**
     * Why {@link #tree} finds nothing.
     *
     * @return the translation key of the problem, or null when a tree is found.
     */
    static String problem(LegEntity hip) {
        Level level = hip.getLevel();
        if (level == null) {
            return "leg_no_hinge";
        }
        SubLevel hipBody = Sable.HELPER.getContaining(hip);
        // A missing hinge is reported before a missing hip body, even when both are absent.
        if (root(hip) == null) {
            return "leg_no_hinge";
        }
        if (hipBody == null) {
            return "leg_no_body";
        }
        return tree(hip) == null ? "leg_no_foot" : null;
    }

    /** Drives every hinge of a pelvis to its rest. */
    static void holdRest(List<TurretBearingEntity> pelvis, double rate) {
        holdPelvis(pelvis, rate, Vec3.ZERO, List.of());
    }

    /**
     * Drives every turn of a pelvis to its rest plus its share of {@code turn},
     * within {@link #MOST_SWAY} degrees of rest, adjusted so that planted feet
     * stay where they are.
     */
    static void holdPelvis(List<TurretBearingEntity> pelvis, double rate, Vec3 turn,
            List<PelvisSway.Planted> planted) {
        ArrayList<Turn> turns = new ArrayList<>();
        for (TurretBearingEntity joint : pelvis) {
            for (int i = 0; i < (joint instanceof LegBallEntity ? LegBallEntity.AXES : 1); i++) {
                turns.add(new Turn(joint, i));
            }
        }
        ArrayList<Vec3> axes = new ArrayList<>();
        ArrayList<Vec3> pivots = new ArrayList<>();
        for (Turn t : turns) {
            boolean gone = t.joint.isRemoved();
            axes.add(gone ? Vec3.ZERO : present(t));
            pivots.add(gone ? Vec3.ZERO : pivot(t));
        }
        /* With no turn asked for, every axis is split as zero. */
        double[] sway = PelvisSway.split(turn,
                turn.lengthSqr() < 1e-10 ? axes.stream().map(a -> Vec3.ZERO).toList() : axes,
                MOST_SWAY);
        int n = turns.size();
        double[] want = new double[n];
        double[] from = new double[n];
        for (int i = 0; i < n; i++) {
            Turn t = turns.get(i);
            want[i] = rest(t) + sway[i];
            // A removed joint starts at its wanted angle, so keepPlanted sees no move for it.
            from[i] = t.joint.isRemoved() ? want[i] : sent(t);
        }
        double[] held = planted.isEmpty()
                ? want
                : PelvisSway.keepPlanted(from, want, axes, pivots, planted);
        for (int i = 0; i < n; i++) {
            Turn t = turns.get(i);
            // Removed joints and joints that are not LegJoint are left alone, but they still held
            // their place in the arrays above.
            if (t.joint.isRemoved() || !(t.joint instanceof LegJoint servo)) {
                continue;
            }
            // The pace is set once per joint, on its first axis, since a ball's three turns share
            // one joint.
            if (t.axis == 0) {
                servo.pace(rate);
            }
            // Whatever keepPlanted returns, no turn is driven more than MOST_SWAY degrees from its
            // rest.
            servo.drive(t.axis, Math.clamp(held[i], rest(t) - MOST_SWAY, rest(t) + MOST_SWAY));
        }
    }

    /** A hash of every rest angle of a pelvis, which changes whenever any of them does. */
    static int restKey(List<TurretBearingEntity> pelvis) {
        int key = 7;
        for (TurretBearingEntity joint : pelvis) {
            if (joint instanceof LegBallEntity ball) {
                for (int i = 0; i < LegBallEntity.AXES; i++) {
                    key = 31 * key + ball.restDegrees(i);
                }
            } else {
                key = 31 * key + joint.restDegrees();
            }
        }
        return key;
    }

    /** The sub level a joint carries, or null when it is not assembled or cannot be found. */
    static SubLevel child(TurretBearingEntity joint) {
        // An unassembled hinge, one with no sub level id or one with no level carries nothing.
        if (!joint.isAssembled() || joint.getSubLevelID() == null || joint.getLevel() == null) {
            return null;
        }
        SubLevelContainer container = SubLevelContainer.getContainer(joint.getLevel());
        return container == null ? null : container.getSubLevel(joint.getSubLevelID());
    }

    /** Whether every hinge, every sub level along the chain, and the foot are all still there as built. */
    boolean valid(Level level) {
        if (footBody.isRemoved() || !(level.getBlockState(foot).getBlock() instanceof LegFootBlock)) {
            return false;
        }
        SubLevel last = null;
        for (TurretBearingEntity joint : joints) {
            if (joint.isRemoved()) {
                return false;
            }
            last = child(joint);
            if (last == null) {
                return false;
            }
        }
        // The chain is valid only if the last hinge still carries the foot's body.
        return last == footBody;
    }

    /** A plot coordinate carried into the world through whichever body it is in now. */
    static Vec3 position(SubLevel body, Vec3 local) {
        return body == null ? local : body.logicalPose().transformPosition(local);
    }

    /** A plot direction carried into the world through whichever body it is in now. */
    static Vec3 direction(SubLevel body, Vec3 local) {
        return body == null ? local : body.logicalPose().transformNormal(local);
    }

    /**
     * How far a hinge has turned, in degrees, read off where its child body points
     * in the parent's coordinates. For a ball this is its first angle.
     */
    static double measured(TurretBearingEntity joint, SubLevel child) {
        SubLevel parent = Sable.HELPER.getContaining(joint);
        if (joint instanceof LegBallEntity ball) {
            return ballAngles(ball)[0];
        }
        if (joint instanceof LegBearingEntity bearing) {
            Vec3 axis = bearing.shaft();
            Vec3 zero = bearing.zeroDirection();
            Vec3 world = direction(child, zero);
            Vec3 local = parent == null ? world : parent.logicalPose().transformNormalInverse(world);
            // The signed angle from the zero direction to where the child now holds it, taken
            // about the shaft.
            return Math.toDegrees(Math.atan2(axis.dot(zero.cross(local)), zero.dot(local)));
        }
        HingeFrame frame = HingeFrame.of(joint.getBlockState());
        Vec3 world = direction(child, frame.front());
        Vec3 local = frame.local(parent == null ? world : parent.logicalPose().transformNormalInverse(world));
        // The angle of the child's front about the hinge's right axis: front along +z reads 0, and
        // front along -y reads 90.
        return Math.toDegrees(Math.atan2(-local.y, local.z));
    }

    /** Where the foot would be with every turn at its rest angle. */
    Vec3 restFoot() {
        int n = turns.size();
        Vec3[] pivots = new Vec3[n], axes = new Vec3[n];
        double[] back = new double[n];
        double[] ball = null;
        for (int i = 0; i < n; i++) {
            Turn turn = turns.get(i);
            ball = ballFor(i, ball);
            pivots[i] = pivot(turn);
            axes[i] = present(turn, ball);
            // The gap from the held angle to rest, so forward moves the present foot into the rest
            // pose.
            back[i] = Math.toRadians(rest(turn) - held(turn, ball));
        }
        return IkSolver.forward(footCenter(), pivots, axes, back);
    }

    /** A hash of every rest angle of the leg, which changes whenever any of them does. */
    int restKey() {
        int key = 1;
        for (Turn turn : turns) {
            key = 31 * key + rest(turn);
        }
        return key;
    }

    /**
     * The one world direction every hinge above a cross ankle turns about, or null
     * when they turn about different ones or a ball is among them.
     */
    Vec3 planeAxis() {
        Vec3 common = null;
        boolean skipAnkle = crossAnkle();
        List<TurretBearingEntity> upper = skipAnkle ? joints.subList(0, joints.size() - 1) : joints;
        for (TurretBearingEntity joint : upper) {
            if (joint instanceof LegBallEntity) {
                return null;
            }
            Vec3 a = worldAxis(joint);
            if (common == null) {
                common = a;
            } else if (Math.abs(common.dot(a)) < 0.98) {
                return null;
            }
        }
        return common;
    }

    /** A hinge's axis in the world as it is now. */
    private static Vec3 worldAxis(TurretBearingEntity joint) {
        return direction(Sable.HELPER.getContaining(joint), axis(joint)).normalize();
    }

    /**
     * Whether the last hinge carries the foot and turns across the common axis
     * of every hinge above it, which are all parallel and none of them a ball.
     */
    boolean crossAnkle() {
        int n = joints.size();
        // A cross ankle needs at least two parallel hinges above it.
        if (n < 3) {
            return false;
        }
        TurretBearingEntity last = joints.getLast();
        if (last instanceof LegBallEntity || last.isRemoved() || child(last) != footBody) {
            return false;
        }
        Vec3 common = null;
        for (int i = 0; i < n - 1; i++) {
            TurretBearingEntity joint = joints.get(i);
            if (joint instanceof LegBallEntity) {
                return false;
            }
            Vec3 a = worldAxis(joint);
            if (common == null) {
                common = a;
            } else if (Math.abs(common.dot(a)) < 0.98) {
                return false;
            }
        }
        // Below 0.5, the ankle axis is more than 60 degrees off the common axis.
        return Math.abs(common.dot(worldAxis(last))) < 0.5;
    }

    /**
     * Projects a point onto the plane the leg moves in, anchored at the ankle's
     * pin for a cross ankle and at the foot otherwise. Unchanged when the leg has
     * no such plane.
     */
    Vec3 ontoPlane(Vec3 point, Vec3 up) {
        Vec3 axis = planeAxis();
        if (axis == null) {
            return point;
        }
        Vec3 anchor = footCenter();
        if (crossAnkle()) {
            TurretBearingEntity last = joints.getLast();
            anchor = position(Sable.HELPER.getContaining(last), last.getBlockPos().getCenter());
        }
        return SupportPlane.ontoPlane(point, anchor, axis, up);
    }

    /** The direction a hinge turns its child about, in its own body. */
    static Vec3 axis(TurretBearingEntity joint) {
        return joint instanceof LegBearingEntity bearing ? bearing.shaft()
                : HingeFrame.of(joint.getBlockState()).right();
    }

    /** The centre of the foot in the world. */
    Vec3 footCenter() {
        return position(footBody, foot.getCenter());
    }

    /**
     * The foot's eight corners in the world, each pulled {@code inset} in from
     * the faces, and its centre last.
     */
    Vec3[] footPoints(double inset) {
        Vec3[] points = new Vec3[9];
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i choose the far side in x, y and z. For example, i = 5 is far in
            // x and z and near in y.
            points[i] = position(footBody, Vec3.atLowerCornerOf(foot).add(
                    (i & 1) == 0 ? inset : 1.0 - inset,
                    (i >> 1 & 1) == 0 ? inset : 1.0 - inset,
                    (i >> 2 & 1) == 0 ? inset : 1.0 - inset));
        }
        points[8] = footCenter();
        return points;
    }

    /** Three points on the line from the last hinge to the foot centre. */
    Vec3[] shinPoints() {
        TurretBearingEntity last = joints.getLast();
        Vec3 pin = position(Sable.HELPER.getContaining(last), last.getBlockPos().getCenter());
        Vec3 end = footCenter();
        return new Vec3[] { pin.lerp(end, 0.5), pin.lerp(end, 0.7), pin.lerp(end, 0.85) };
    }

    /** How far the sole is off facing straight down, in degrees. */
    double soleTilt(Vec3 up) {
        return Math.toDegrees(Math.acos(Math.clamp(-soleDirection().dot(up), -1, 1)));
    }

    /** The foot's sole, as a direction in the foot's own frame. */
    Vec3 localSole() {
        return Vec3.atLowerCornerOf(LegFootBlock.sole(footBody.getLevel().getBlockState(foot)).getNormal());
    }

    /** {@link #localSole} carried into the world through the foot's own body. */
    Vec3 soleDirection() {
        return direction(footBody, localSole()).normalize();
    }

    /** The foot corner lowest along {@code up}. */
    Vec3 lowestCorner(Vec3 up) {
        Vec3 best = null;
        for (int i = 0; i < 8; i++) {
            Vec3 point = position(footBody, Vec3.atLowerCornerOf(foot).add(i & 1, i >> 1 & 1, i >> 2 & 1));
            if (best == null || point.dot(up) < best.dot(up)) {
                best = point;
            }
        }
        return best;
    }

    /** How far the lowest foot corner sits below the foot centre along {@code up}. */
    double footDrop(Vec3 up) {
        Vec3 c = footCenter();
        double drop = 0.0;
        for (int i = 0; i < 8; i++) {
            Vec3 point = position(footBody, Vec3.atLowerCornerOf(foot).add(i & 1, i >> 1 & 1, i >> 2 & 1));
            // Starting at 0 means a foot with no corner below its centre reports no drop.
            drop = Math.max(drop, c.subtract(point).dot(up));
        }
        return drop;
    }

    /**
     * No knee preference, and the foot is not held as planted.
     */
    double reach(Vec3 target, Vec3 up) {
        return reach(target, up, null, false);
    }

    /**
     * Moves the leg one step towards the target and reports how far from it the
     * foot will be after that step.
     *
     * @param forward which way a knee folds when it could fold either way, or
     *                {@code null} for no preference.
     * @param planted whether the foot is on the ground and being held there.
     */
    double reach(Vec3 target, Vec3 up, Vec3 forward, boolean planted) {
        int n = turns.size();
        Vec3[] pivots = new Vec3[n], axes = new Vec3[n];
        double[] angles = new double[n], lo = new double[n], hi = new double[n], ahead = new double[n];
        double[] ball = null;
        for (int i = 0; i < n; i++) {
            Turn turn = turns.get(i);
            ball = ballFor(i, ball);
            pivots[i] = pivot(turn);
            axes[i] = present(turn, ball);
            double stands = held(turn, ball);
            /*
             * The part of the last command the joint has not reached yet is treated
             * as already done, unless it is implausibly large.
             */
            double to = Math.IEEEremainder(sent(turn) - stands, 360);
            if (Math.abs(to) > 50) {
                to = 0;
            }
            angles[i] = Math.toRadians(stands + to);
            ahead[i] = Math.toRadians(to);
        }
        // From here on the tip, sole, marks, pivots and axes are carried through the unreached
        // part of each command, so every delta below is measured from the pose already asked for.
        Vec3 tip = IkSolver.forward(footCenter(), pivots, axes, ahead);
        Vec3 down = soleDirection();
        for (int i = n - 1; i >= 0; i--) {
            down = IkSolver.rotate(down, Vec3.ZERO, axes[i], ahead[i]);
        }
        Vec3[] marks = marks();
        for (int i = n - 1; i >= 0; i--) {
            for (int m = 0; m < 2; m++) {
                marks[m] = IkSolver.rotate(marks[m], Vec3.ZERO, axes[i], ahead[i]);
            }
        }
        // Each pivot and axis is turned by the turns before it, innermost first, matching the
        // order forward applies them.
        for (int k = n - 1; k > 0; k--) {
            for (int i = k - 1; i >= 0; i--) {
                pivots[k] = IkSolver.rotate(pivots[k], pivots[i], axes[i], ahead[i]);
                axes[k] = IkSolver.rotate(axes[k], Vec3.ZERO, axes[i], ahead[i]);
            }
        }
        bounds(angles, lo, hi);
        double[] rest = new double[n];
        for (int i = 0; i < n; i++) {
            // Rest is stored as an offset from the current angle, wrapped into [-π, π] and kept
            // inside the limits. A rest of 170 degrees seen from -170 is an offset of -20 degrees,
            // not 340.
            rest[i] = Math.clamp(
                    Math.IEEEremainder(Math.toRadians(rest(turns.get(i))) - angles[i], Math.TAU), lo[i], hi[i]);
        }
        /* A cross ankle is held at rest through the solve and levelled on its own afterwards. */
        int ankle = crossAnkle() && turns.get(n - 1).joint == joints.getLast() ? n - 1 : -1;
        double crossLo = 0, crossHi = 0;
        if (ankle >= 0) {
            crossLo = lo[ankle];
            crossHi = hi[ankle];
            lo[ankle] = hi[ankle] = rest[ankle];
        }
        // The ankle limits are copied before lockSpare and turnLeg lock turns, so levelAnkle can
        // still move a locked ball ankle through its full range.
        double[] ankleLo = lo.clone(), ankleHi = hi.clone();
        int[] owner = new int[n];
        boolean[] round = new boolean[n];
        for (int i = 0; i < n; i++) {
            owner[i] = joints.indexOf(turns.get(i).joint);
            round[i] = turns.get(i).joint instanceof LegBallEntity;
        }
        int ballAnkle = IkSolver.lockSpare(tip, pivots, axes, lo, hi, rest, owner, round);
        /* A ball ankle is levelled by a mark on the sole, kept facing the held heading while planted. */
        Vec3 mark = null, heading = null;
        if (ballAnkle >= 0) {
            // The mark is chosen on the first step only. Choosing it again each step could swap
            // marks and turn the foot a quarter turn.
            if (markSide < 0) {
                markSide = IkSolver.leveller(marks, axes, rest, up.scale(-1));
            }
            mark = marks[markSide];
            Vec3 own = IkSolver.forward(mark, IkSolver.zeros(n), axes, rest);
            heading = planted
                    ? IkSolver.heldHeading(own, heldHeading != null ? heldHeading : mark, up.scale(-1), MOST_TWIST)
                    : own;
            if (planted) {
                IkSolver.turnLeg(axes, lo, hi, rest, ankleLo, ankleHi, owner, own, heading, up.scale(-1), LEG_SHARE);
            }
        }
        // Leaving the ground clears the heading, so the next plant takes its heading from the
        // mark's own direction.
        heldHeading = planted ? heading : null;
        double[] seed = rest.clone();
        int[] follow = new int[n];
        for (int i = 0; i < n; i++) {
            follow[i] = following(i);
        }
        boolean folded = IkSolver.bendKnee(tip, pivots, axes, follow, lo, hi, seed, forward);
        /* How far the target moved since the last step. */
        Vec3 aim = target.subtract(pivots[0]);
        // The first step has no earlier aim, so it never counts as still and always solves fresh.
        double shift = lastAim == null ? Double.MAX_VALUE : aim.distanceTo(lastAim);
        lastAim = aim;
        boolean still = shift < STILL;
        // && binds tighter than ||, so the looser BALL_STILL threshold applies only to a chain
        // with a ball.
        boolean keep = still || planted || shift < BALL_STILL && turns.size() > joints.size();
        double[] delta = keep
                ? IkSolver.steady(tip, target, pivots, axes, lo, hi, rest, down, up.scale(-1), seed,
                        planted ? IkSolver.KEEP_PLANTED : IkSolver.KEEP)
                : IkSolver.solve(tip, target, pivots, axes, lo, hi, rest, down, up.scale(-1), seed);
        if (ballAnkle >= 0) {
            delta = IkSolver.levelAnkle(tip, target, pivots, axes, lo, hi, ankleLo, ankleHi, down, up.scale(-1),
                    delta, ballAnkle, mark, heading);
        } else if (ankle < 0) {
            double[] flat = IkSolver.flatten(tip, target, pivots, axes, lo, hi, down, up.scale(-1), delta);
            delta = planted ? flat
                    : IkSolver.withinFold(tip, pivots, axes, delta, flat, rest, up, target.subtract(pivots[0]).dot(up));
        }
        if (ankle >= 0) {
            delta[ankle] = Math.clamp(rest[ankle] + IkSolver.ankleLevel(down, up.scale(-1), axes, delta, ankle,
                    Math.toRadians(MOST_ANKLE_TILT)), crossLo, crossHi);
        }
        // A still target gets only FOLLOW, 0.6, of the step. Repeated steps then close the gap
        // gradually rather than overshooting.
        if (still) {
            for (int i = 0; i < n; i++) {
                delta[i] *= IkSolver.FOLLOW;
            }
        }
        double moved = IkSolver.forward(tip, pivots, axes, delta).distanceTo(tip);
        double gain = tip.distanceTo(target) - IkSolver.forward(tip, pivots, axes, delta).distanceTo(target);
        // A move may be at most twice its gain plus 0.02. With a gain of 0.1 and a move of 0.5,
        // the limit is 0.22, so every delta is scaled by 0.44.
        double useful = 2 * Math.max(0, gain) + 0.02;
        solvedMove = moved;
        solvedGain = gain;
        keptPose = keep;
        cutUseless = moved > useful && !folded;
        cutStep = false;
        /* A move that folded a knee is kept whole; otherwise it is cut to what it gains. */
        if (moved > useful && !folded) {
            for (int i = 0; i < n; i++) {
                delta[i] *= useful / moved;
            }
            moved = useful;
        }
        if (moved > footStep) {
            cutStep = true;
            for (int i = 0; i < n; i++) {
                delta[i] *= footStep / moved;
            }
        }
        // unfolded returns the same array when nothing is trimmed, so an element comparison with
        // the copy tells whether it cut.
        double[] standing = delta.clone();
        delta = IkSolver.unfolded(tip, pivots, axes, delta, rest, up, target.subtract(pivots[0]).dot(up));
        cutUnfold = !Arrays.equals(standing, delta);
        sentMove = IkSolver.forward(tip, pivots, axes, delta).distanceTo(tip);
        for (int i = 0; i < n; i++) {
            // Every joint in the chain passed the LegJoint check in root or scan, so this cast
            // holds.
            LegJoint joint = (LegJoint) turns.get(i).joint;
            // The pace is set before each drive, so the new angle is reached at jointRate.
            joint.pace(jointRate);
            joint.drive(turns.get(i).axis, Math.toDegrees(angles[i] + delta[i]));
        }
        return IkSolver.forward(tip, pivots, axes, delta).distanceTo(target);
    }

    /** Two world directions across the sole, perpendicular to it and to each other. */
    private Vec3[] marks() {
        Vec3 sole = localSole();
        // The x axis is crossed unless the sole lies almost along it, in which case z is used, so
        // the cross product never vanishes.
        Vec3 first = sole.cross(Math.abs(sole.x) < 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 0, 1)).normalize();
        return new Vec3[] {direction(footBody, first).normalize(),
                direction(footBody, sole.cross(first).normalize()).normalize()};
    }

    /**
     * Each turn's limits as offsets from its current angle, widened to include
     * zero. An unlimited bearing may turn half a revolution either way.
     */
    private void bounds(double[] angles, double[] lo, double[] hi) {
        for (int i = 0; i < turns.size(); i++) {
            Turn turn = turns.get(i);
            double low = Math.toRadians(turn.joint.lowest(turn.axis)) - angles[i];
            double high = Math.toRadians(turn.joint.highest(turn.axis)) - angles[i];
            if (turn.joint instanceof LegBearingEntity bearing && !bearing.limited()) {
                low = -Math.PI;
                high = Math.PI;
            }
            // The limits are widened to include zero, so the current angle is always allowed even
            // when the joint sits past its limit.
            lo[i] = Math.min(0, low);
            hi[i] = Math.max(0, high);
        }
    }

    /**
     * How far from the root pin the foot can reach along {@code down} or towards
     * its rest position, within the limits, measured in the leg's plane when it
     * has one.
     */
    double limitedReach(Vec3 down) {
        int n = turns.size();
        Vec3[] pivots = new Vec3[n], axes = new Vec3[n];
        double[] angles = new double[n], lo = new double[n], hi = new double[n];
        double[] ball = null;
        for (int i = 0; i < n; i++) {
            Turn turn = turns.get(i);
            ball = ballFor(i, ball);
            pivots[i] = pivot(turn);
            axes[i] = present(turn, ball);
            angles[i] = Math.toRadians(held(turn, ball));
        }
        bounds(angles, lo, hi);
        Vec3 plane = planeAxis();
        Vec3 tip = footCenter();
        double best = 0;
        // Reach is tried both straight along down and towards the rest foot, and the farther one
        // is kept.
        for (Vec3 way : new Vec3[] { down, restFoot().subtract(pivots[0]) }) {
            if (plane != null) {
                way = way.subtract(plane.scale(way.dot(plane)));
            }
            // A direction that lies along the plane axis has nothing left to reach along.
            if (way.lengthSqr() < 1e-6) {
                continue;
            }
            best = Math.max(best, IkSolver.farthest(tip, pivots, axes, lo, hi, way.normalize(), plane));
        }
        return best;
    }

    /** Where the first turn's pivot sits. */
    Vec3 rootPin() {
        return pivot(turns.getFirst());
    }

    /**
     * The nearest distance along {@code down} from the root pin that the foot can
     * be brought to with the knees folded the {@code forward} way, scanning in from
     * {@code far}.
     */
    double foldedReach(Vec3 down, Vec3 forward, double far) {
        int n = turns.size();
        Vec3[] pivots = new Vec3[n], axes = new Vec3[n];
        double[] angles = new double[n], lo = new double[n], hi = new double[n];
        double[] ball = null;
        for (int i = 0; i < n; i++) {
            Turn turn = turns.get(i);
            ball = ballFor(i, ball);
            pivots[i] = pivot(turn);
            axes[i] = present(turn, ball);
            angles[i] = Math.toRadians(held(turn, ball));
        }
        bounds(angles, lo, hi);
        double[] rest = new double[n];
        for (int i = 0; i < n; i++) {
            rest[i] = Math.clamp(
                    Math.IEEEremainder(Math.toRadians(rest(turns.get(i))) - angles[i], Math.TAU), lo[i], hi[i]);
        }
        int[] follow = new int[n];
        for (int i = 0; i < n; i++) {
            follow[i] = following(i);
        }
        Vec3 tip = footCenter();
        double[] seed = rest.clone();
        IkSolver.bendKnee(tip, pivots, axes, follow, lo, hi, seed, forward);
        return IkSolver.nearest(tip, pivots, axes, lo, hi, rest, seed, soleDirection(), down.normalize(), far);
    }

    /** The index of the first turn after {@code i} that belongs to a different joint. */
    private int following(int i) {
        TurretBearingEntity joint = turns.get(i).joint;
        // For a ball, all three of its turns are skipped, so follow points at the next joint's
        // first turn.
        while (i < turns.size() && turns.get(i).joint == joint) {
            i++;
        }
        return i;
    }

    /**
     * Numerical inverse kinematics. Deltas are measured from the angle each turn
     * is at now.
     */
    static final class IkSolver {

        static final double BEND_SEED = 0.9;
        static final double KEPT_BEND = 0.26;
        static final double PAST_STRAIGHT = 0.03;
        static final double OVER_HIP = 0.5;

        /** How sharp a bend {@link #unfolded} allows beyond the ones already there. */
        static final double MOST_FOLD = Math.toRadians(140);
        /** How strongly {@link #drift} pulls each turn towards its rest. */
        static final double REST_RATE = .3;
        /** How strongly {@link #drift} levels the sole by default. */
        static final double LEVEL_RATE = .12;
        /** The most refinement passes a solve makes. */
        static final int PASSES = 30;

        /** How far apart two chain points must be to count as separate in {@link #points}. */
        static final double PASS_STEP = .2;

        /** How much closer a fresh pose must get before it replaces the kept one in {@link #steady}. */
        static final double KEEP = .08;

        /** How much of a step is kept while the target holds still. */
        static final double FOLLOW = .6;

        /** {@link #KEEP} for a planted foot. */
        static final double KEEP_PLANTED = .35;

        /** How strongly {@link #flatten} levels the sole. */
        static final double FLAT_RATE = .6;

        /** How closely a ball axis must line up with the limb to be locked as its twist. */
        static final double TWIST = .8;
        /**
         * λ is added to the diagonal of J Jᵀ in dls, so the 3x3 stays invertible when the columns
         * are degenerate.
         */
        private static final double DAMPING = 0.01;

        /**
         * A ball's three angles, in degrees, from where its child's x, y and z
         * axes point in the ball's frame, or null when the second axis lies too
         * close to the x axis to read.
         */
        static double[] ballTurns(Vec3 x, Vec3 y, Vec3 z) {
            // When y lies almost along x, the first and third angles cannot be told apart.
            if (Math.hypot(y.y, y.z) < 1e-3) {
                return null;
            }
            // The angles are read as a turn about x, then y, then z. The first comes from y's tilt
            // in the y-z plane, the second from y's x part, and the third from z and x.
            return new double[] {Math.toDegrees(Math.atan2(y.z, y.y)),
                    Math.toDegrees(Math.asin(Math.clamp(-y.x, -1, 1))),
                    Math.toDegrees(Math.atan2(z.x, x.x))};
        }

        /** {@link #unfolded} with no rise asked for. */
        static double[] unfolded(Vec3 tip, Vec3[] pivots, Vec3[] axes, double[] delta, double[] rest, Vec3 up) {
            return unfolded(tip, pivots, axes, delta, rest, up, 0);
        }

        /**
         * Picks the way each knee folds: the matching turn's limits are narrowed so
         * it cannot pass straight, and the first knee found is seeded bent.
         *
         * @return whether a narrowed limit now forces a fold
         */
        static boolean bendKnee(Vec3 foot, Vec3[] pivots, Vec3[] axes, int[] follow, double[] lo, double[] hi,
                double[] seed, Vec3 forward) {
            int n = pivots.length;
            double[] start = seed.clone();
            Vec3[] at = new Vec3[n], along = new Vec3[n];
            Vec3 tip = forward(foot, pivots, axes, start);
            for (int k = 0; k < n; k++) {
                at[k] = pivots[k];
                along[k] = axes[k];
                for (int i = k - 1; i >= 0; i--) {
                    at[k] = rotate(at[k], pivots[i], axes[i], start[i]);
                    along[k] = rotate(along[k], Vec3.ZERO, axes[i], start[i]);
                }
            }
            boolean knee = true, folded = false;
            for (int i = 0; i < n - 1; i++) {
                Vec3 axis = along[i];
                int j = follow[i];
                // The last joint has no joint after it to hold a knee.
                if (j >= n) {
                    continue;
                }
                /* A knee is the next joint's turn that runs parallel to this one. */
                int end = follow[j], match = -1;
                for (int k = j; k < end && match < 0; k++) {
                    if (Math.abs(axis.dot(along[k])) >= 0.9) {
                        match = k;
                    }
                }
                if (match < 0) {
                    continue;
                }
                double parallel = Math.signum(axis.dot(along[match]));
                Vec3 upper = across(at[j].subtract(at[i]), axis);
                Vec3 lower = across((end < n ? at[end] : tip).subtract(at[j]), axis);
                // A segment shorter than 0.2 across the axis gives no reliable bend direction.
                if (upper.lengthSqr() < 0.04 || lower.lengthSqr() < 0.04) {
                    continue;
                }
                double bend = Math.acos(Math.clamp(upper.normalize().dot(lower.normalize()), -1, 1));
                Vec3 swing = axis.cross(upper);
                Vec3 line = upper.add(lower).normalize();
                Vec3 out = upper.subtract(line.scale(upper.dot(line)));
                boolean bent = out.length() > 0.02 * upper.length();
                // The first knee found is always handled. Later knees are handled only when they
                // are already bent and at least 0.26 radians off straight.
                if (knee || bent && !(bend < KEPT_BEND)) {
                    Vec3 side = bent ? out : forward;
                    if (side == null) {
                        // With no visible bend and no preferred direction, nothing further can be
                        // chosen, so the method stops.
                        return folded;
                    }
                    double gain = swing.dot(side);
                    // Side and swing are closer than about 73 degrees to perpendicular, so the
                    // fold direction is too unclear to pick.
                    if (Math.abs(gain) < 0.3 * swing.length() * side.length()) {
                        continue;
                    }
                    double wanted = -Math.signum(gain);
                    /* The angle at which the knee would stand straight, just past which the limit is set. */
                    double signed = Math.atan2(axis.dot(upper.cross(lower)), upper.dot(lower));
                    // Straight is the knee angle at which the two segments line up. The limit is
                    // set 0.03 rad past it on the unwanted side, so the knee can straighten but
                    // never bend the other way.
                    double straight = start[match] - parallel * signed;
                    double edge = straight - wanted * parallel * PAST_STRAIGHT;
                    // A limit is narrowed only when the new edge lies inside the old limits.
                    if (edge > lo[match] && edge < hi[match]) {
                        if (wanted * parallel > 0) {
                            lo[match] = edge;
                            // An edge beyond 0.05 excludes the present angle of zero, so the solve
                            // is forced to fold the knee.
                            folded |= edge > 0.05;
                        } else {
                            hi[match] = edge;
                            folded |= edge < -0.05;
                        }
                    }
                    // The seed is bent to 0.9 rad. For a bend of 0.5, the upper turn gets 0.2 and
                    // the knee -0.4 times the parallel sign.
                    if (knee && bend < BEND_SEED) {
                        double more = Math.signum(gain) * (BEND_SEED - bend);
                        seed[i] = Math.clamp(seed[i] + more / 2, lo[i], hi[i]);
                        seed[match] = Math.clamp(seed[match] - more * parallel, lo[match], hi[match]);
                    }
                    knee = false;
                }
            }
            return folded;
        }

        /** {@code v} with its component along {@code axis} removed. */
        private static Vec3 across(Vec3 v, Vec3 axis) {
            return v.subtract(axis.scale(v.dot(axis)));
        }

        /**
         * {@code delta}, or as much of each of its turns as keeps every chain point
         * from rising too far and every bend from folding too far.
         */
        static double[] unfolded(Vec3 tip, Vec3[] pivots, Vec3[] axes, double[] delta, double[] rest, Vec3 up,
                double goalRise) {
            int n = pivots.length;
            double lift = Math.max(0, goalRise);
            List<Vec3> now = points(tip, pivots, axes, new double[n]);
            List<Vec3> atRest = points(tip, pivots, axes, rest);
            // Rest points are compared only when they yield as many points as the present pose.
            // Otherwise the present pose stands in for rest.
            List<Vec3> still = atRest.size() == now.size() ? atRest : now;
            Predicate<double[]> fine = turned -> {
                List<Vec3> then = points(tip, pivots, axes, turned);
                // A pose whose point count changed cannot be compared point by point, so it is
                // accepted.
                if (then.size() != now.size()) {
                    return true;
                }
                Vec3 hip = now.getFirst();
                for (int k = 1; k < then.size(); k++) {
                    double rise = then.get(k).subtract(hip).dot(up);
                    double was = now.get(k).subtract(hip).dot(up);
                    double rests = still.get(k).subtract(hip).dot(up);
                    // A point may rise 0.5 above its rest height, which is floored at 0, plus the
                    // asked rise at the foot and twice that at inner points. With a goalRise of 1
                    // and a rest of 0, the foot may reach 1.5 and the knees 2.5.
                    double allowed = Math.max(0, rests) + 0.5 + (k == then.size() - 1 ? lift : 2 * lift);
                    // A point already higher than allowed may stay where it is, but may not rise
                    // further.
                    if (rise > Math.max(was, allowed) + 1e-6) {
                        return false;
                    }
                }
                for (int k = 1; k < then.size() - 1; k++) {
                    // A bend may reach the larger of MOST_FOLD and its rest bend, or stay at its
                    // present bend if that is sharper.
                    if (bend(then, k) > Math.max(bend(now, k), Math.max(MOST_FOLD, bend(still, k))) + 1e-6) {
                        return false;
                    }
                }
                return true;
            };
            if (fine.test(delta)) {
                return delta;
            }
            /* Each turn in order is given the largest share of its own move that stays fine. */
            double[] kept = new double[n];
            // The shares are found in turn order, and each later turn is tested with the earlier
            // kept shares applied. The result can therefore depend on the order of the turns.
            for (int i = 0; i < n; i++) {
                int joint = i;
                double share = largestFine(s -> {
                    double[] turned = kept.clone();
                    turned[joint] = delta[joint] * s;
                    return fine.test(turned);
                });
                kept[i] = delta[i] * share;
            }
            return kept;
        }

        /** The first pivot, every later pivot and the tip, skipping any too close to the point before. */
        private static List<Vec3> points(Vec3 tip, Vec3[] pivots, Vec3[] axes, double[] delta) {
            ArrayList<Vec3> list = new ArrayList<>();
            list.add(pivots[0]);
            for (int k = 1; k < pivots.length; k++) {
                Vec3 p = pivots[k];
                for (int i = k - 1; i >= 0; i--) {
                    p = rotate(p, pivots[i], axes[i], delta[i]);
                }
                // Points within PASS_STEP of the previous one are merged, so the bends are
                // measured between real segments.
                if (p.distanceTo(list.getLast()) > PASS_STEP) {
                    list.add(p);
                }
            }
            Vec3 foot = forward(tip, pivots, axes, delta);
            if (foot.distanceTo(list.getLast()) > PASS_STEP) {
                list.add(foot);
            }
            return list;
        }

        /** The angle between the segments either side of point {@code k}. */
        private static double bend(List<Vec3> points, int k) {
            Vec3 a = points.get(k).subtract(points.get(k - 1)).normalize();
            Vec3 b = points.get(k + 1).subtract(points.get(k)).normalize();
            return Math.acos(Math.clamp(a.dot(b), -1, 1));
        }

        /**
         * Steps a target in from {@code far} along {@code down} and returns the
         * nearest distance of the first run the foot can reach without
         * {@link #unfolded} trimming the move.
         */
        static double nearest(Vec3 tip, Vec3[] pivots, Vec3[] axes, double[] lo, double[] hi, double[] rest,
                double[] seed, Vec3 sole, Vec3 down, double far) {
            double found = 0;
            // The tolerance is 2% of far, but never less than 0.3. For a far of 10 it is 0.3, and
            // for 20 it is 0.4.
            double close = Math.max(0.3, 0.02 * far);
            Vec3 up = down.scale(-1);
            // Distances run from 39/40 of far down to 1/40. The first reachable run ends at the
            // first miss after a hit, and its last hit is returned.
            for (int step = 1; step < 40; step++) {
                double distance = far * (1 - step / 40.0);
                Vec3 target = pivots[0].add(down.scale(distance));
                double[] delta = solve(tip, target, pivots, axes, lo, hi, rest, sole, down, seed);
                boolean there = forward(tip, pivots, axes, delta).distanceTo(target) < close
                        && Arrays.equals(delta, unfolded(tip, pivots, axes, delta, rest, up, -distance));
                if (there) {
                    found = distance;
                } else if (found > 0) {
                    return found;
                }
            }
            return found;
        }

        /**
         * The largest share in [0, 1] that {@code fine} accepts, found by bisection
         * when the whole is not accepted.
         */
        static double largestFine(DoublePredicate fine) {
            if (fine.test(1)) {
                return 1;
            }
            double good = 0, bad = 1;
            // Ten halvings leave the share within 1/1024 of the true limit. The result always errs
            // towards the accepted side.
            for (int i = 0; i < 10; i++) {
                double mid = (good + bad) / 2;
                if (fine.test(mid)) {
                    good = mid;
                } else {
                    bad = mid;
                }
            }
            return good;
        }

        /** Rotates a point about {@code axis} through {@code pivot}, by Rodrigues' rotation formula. */
        static Vec3 rotate(Vec3 point, Vec3 pivot, Vec3 axis, double angle) {
            Vec3 v = point.subtract(pivot);
            double c = Math.cos(angle), s = Math.sin(angle);
            // The axis must be of unit length for this to be a pure rotation.
            return pivot.add(v.scale(c).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1 - c))));
        }

        /** Where the tip lands after {@code delta} is applied, from the last turn back to the first. */
        static Vec3 forward(Vec3 tip, Vec3[] pivots, Vec3[] axes, double[] delta) {
            Vec3 point = tip;
            // The outermost turn is applied first, about its unmoved pivot, and each inner turn
            // then carries the result.
            for (int i = pivots.length - 1; i >= 0; i--) {
                point = rotate(point, pivots[i], axes[i], delta[i]);
            }
            return point;
        }

        /** {@link #steady} with the default {@link #KEEP}. */
        static double[] steady(Vec3 tip, Vec3 target, Vec3[] pivots, Vec3[] axes, double[] lo, double[] hi,
                double[] rest, Vec3 down, Vec3 wantDown, double[] seed) {
            return steady(tip, target, pivots, axes, lo, hi, rest, down, wantDown, seed, KEEP);
        }

        /**
         * Solves from the present pose and from {@code seed}, and keeps the one from
         * the present pose unless the other lands more than {@code keep} closer.
         */
        static double[] steady(Vec3 tip, Vec3 target, Vec3[] pivots, Vec3[] axes, double[] lo, double[] hi,
                double[] rest, Vec3 down, Vec3 wantDown, double[] seed, double keep) {
            double[] present = new double[pivots.length];
            for (int i = 0; i < present.length; i++) {
                // Zero is clamped because bendKnee, lockSpare or turnLeg may have narrowed the
                // limits so that zero lies outside them.
                present[i] = Math.clamp(0, lo[i], hi[i]);
            }
            double[] near = solve(tip, target, pivots, axes, lo, hi, rest, down, wantDown, present);
            double[] fresh = solve(tip, target, pivots, axes, lo, hi, rest, down, wantDown, seed);
            // The near pose is kept unless the fresh one lands more than keep closer. With a keep
            // of 0.08, a near distance of 0.3 and a fresh distance of 0.25, the near pose is kept.
            return forward(tip, pivots, axes, near).distanceTo(target)
                    < forward(tip, pivots, axes, fresh).distanceTo(target) + keep ? near : fresh;
        }

        /** {@link #solve} from the present pose. */
        static double[] solve(Vec3 tip, Vec3 target, Vec3[] pivots, Vec3[] axes, double[] lo, double[] hi,
                double[] rest, Vec3 down, Vec3 wantDown) {
            return solve(tip, target, pivots, axes, lo, hi, rest, down, wantDown, new double[pivots.length]);
        }

        /**
         * Reaches for the target from {@code seed}, then drifts towards rest and a
         * level sole while staying about as close to the target.
         */
        static double[] solve(Vec3 tip, Vec3 target, Vec3[] pivots, Vec3[] axes, double[] lo, double[] hi,
                double[] rest, Vec3 down, Vec3 wantDown, double[] seed) {
            double[] delta = seed.clone();
            approach(tip, target, pivots, axes, lo, hi, delta, 16);
            // The later passes may drift up to 0.1 further from the target than the first reach
            // did.
            double allowed = IkSolver.forward(tip, pivots, axes, delta).distanceTo(target) + 0.1;
            for (int pass = 0; pass < PASSES; pass++) {
                double[] before = delta.clone();
                drift(tip, pivots, axes, lo, hi, rest, down, wantDown, delta);
                approach(tip, target, pivots, axes, lo, hi, delta, 3);
                /* A pass that lets the foot stray from the target is undone and ends the refinement. */
                if (IkSolver.forward(tip, pivots, axes, delta).distanceTo(target) > allowed) {
                    System.arraycopy(before, 0, delta, 0, delta.length);
                    break;
                }
                /* Stops once a pass barely turns anything. */
                double turnedBy = 0;
                for (int i = 0; i < delta.length; i++) {
                    turnedBy = Math.max(turnedBy, Math.abs(delta[i] - before[i]));
                }
                if (turnedBy < 2e-3) {
                    break;
                }
            }
            return delta;
        }

        /**
         * The farthest the tip gets from the first pivot while reaching along
         * {@code way} within the limits, measured in the plane when one is given.
         */
        static double farthest(Vec3 tip, Vec3[] pivots, Vec3[] axes, double[] lo, double[] hi, Vec3 way,
                Vec3 plane) {
            int n = pivots.length;
            double span = 0;
            for (int i = 0; i < n; i++) {
                // Span is the sum of the segment lengths. Targets at 1.01 and 3 spans are out of
                // reach, so the approach stretches the leg as far as it goes.
                span += (i + 1 < n ? pivots[i + 1] : tip).distanceTo(pivots[i]);
            }
            double best = 0;
            /* Several starting bends and target distances, so one folded start cannot hide the reach. */
            for (double start : new double[] {0, .15, -.15, .4, -.4}) {
                for (double away : new double[] {1.01, 3.0}) {
                    double[] delta = new double[n];
                    for (int i = 0; i < n; i++) {
                        // Alternating signs give a zigzag start, which bends neighbouring joints
                        // opposite ways.
                        delta[i] = Math.clamp(i % 2 == 0 ? start : -start, lo[i], hi[i]);
                    }
                    Vec3 target = pivots[0].add(way.scale(away * span));
                    for (int round = 0; round < 20; round++) {
                        approach(tip, target, pivots, axes, lo, hi, delta, 6);
                        Vec3 v = IkSolver.forward(tip, pivots, axes, delta).subtract(pivots[0]);
                        if (plane != null) {
                            v = v.subtract(plane.scale(v.dot(plane)));
                        }
                        // The best distance is taken after every round, not only the last, since a
                        // later round can fold back.
                        best = Math.max(best, v.length());
                    }
                }
            }
            return best;
        }

        /** Damped least squares towards {@code target}, with every turn held inside its limits. */
        private static void approach(Vec3 tip, Vec3 target, Vec3[] pivots, Vec3[] axes, double[] lo, double[] hi,
                double[] delta, int iterations) {
            int n = pivots.length;
            for (int iteration = 0; iteration < iterations; iteration++) {
                Vec3 at = IkSolver.forward(tip, pivots, axes, delta);
                Vec3 error = target.subtract(at);
                // At least one step is always taken, even from an exact hit.
                if (error.lengthSqr() < 1e-6 && iteration > 0) {
                    break;
                }
                Vec3[] jacobian = jacobian(tip, pivots, axes, delta);
                double[] step = dls(jacobian, error);

                /* A turn pushing into a limit is dropped and the step solved again without it. */
                boolean again = true;
                while (again) {
                    again = false;
                    for (int i = 0; i < n; i++) {
                        // Dropped columns are the shared Vec3.ZERO, so the reference comparison
                        // finds exactly the turns already dropped.
                        if (jacobian[i] == Vec3.ZERO) {
                            continue;
                        }
                        // Each drop solves the step again, and the loop ends when no remaining
                        // turn pushes into a limit.
                        if (delta[i] <= lo[i] + 1e-9 && step[i] < 0 || delta[i] >= hi[i] - 1e-9 && step[i] > 0) {
                            jacobian[i] = Vec3.ZERO;
                            again = true;
                        }
                    }
                    if (again) {
                        step = dls(jacobian, error);
                    }
                }

                for (int i = 0; i < n; i++) {
                    // Each iteration moves a turn at most 0.6 rad, then keeps it within its
                    // limits.
                    delta[i] = Math.clamp(delta[i] + Math.clamp(step[i], -0.6, 0.6), lo[i], hi[i]);
                }
            }
        }

        /**
         * Tilts the sole towards level while keeping the foot about as close to
         * the target.
         */
        static double[] flatten(Vec3 tip, Vec3 target, Vec3[] pivots, Vec3[] axes, double[] lo, double[] hi,
                Vec3 down, Vec3 wantDown, double[] solved) {
            double[] delta = solved.clone();
            int n = pivots.length;
            double allowed = forward(tip, pivots, axes, delta).distanceTo(target) + 0.1;
            for (int pass = 0; pass < PASSES; pass++) {
                double[] before = delta.clone();
                // The current pose is passed as rest, so the rest pull is zero and only the
                // levelling pull acts.
                drift(tip, pivots, axes, lo, hi, before, down, wantDown, delta, FLAT_RATE);
                approach(tip, target, pivots, axes, lo, hi, delta, 3);
                if (forward(tip, pivots, axes, delta).distanceTo(target) > allowed) {
                    System.arraycopy(before, 0, delta, 0, n);
                    break;
                }
                double turnedBy = 0;
                for (int i = 0; i < n; i++) {
                    turnedBy = Math.max(turnedBy, Math.abs(delta[i] - before[i]));
                }
                if (turnedBy < 2e-3) {
                    break;
                }
            }
            return delta;
        }

        /**
         * Locks at rest the turns no step needs: a first ball's turn that runs along
         * the limb, and every turn of a ball at the end of a leg of at least three
         * joints.
         *
         * @return the first turn of that end ball, or -1 when there is none
         */
        static int lockSpare(Vec3 tip, Vec3[] pivots, Vec3[] axes, double[] lo, double[] hi, double[] rest, int[] joint, boolean[] ball) {
            int n = pivots.length;
            int ankle = -1;
            // joint[n-1] >= 2 means the ball is the third joint or later.
            if (n > 0 && ball[n - 1] && joint[n - 1] >= 2) {
                ankle = n - 1;
                while (ankle > 0 && joint[ankle - 1] == joint[n - 1]) {
                    ankle--;
                }
            }
            /* A first ball's turn about the limb's own direction only twists it, so it is held. */
            if (n > 1 && ball[0] && joint[n - 1] > 0) {
                int after = 0;
                while (after < n && joint[after] == joint[0]) {
                    after++;
                }
                if (after < n) {
                    // The limb runs from the first pivot to the next joint's pivot, with the ball
                    // at its rest pose.
                    Vec3 along = forward(pivots[after], Arrays.copyOf(pivots, after),
                            Arrays.copyOf(axes, after), Arrays.copyOf(rest, after)).subtract(pivots[0]).normalize();
                    int twist = -1;
                    double most = TWIST;
                    for (int i = 0; i < after; i++) {
                        Vec3 pin = axes[i];
                        for (int j = i - 1; j >= 0; j--) {
                            pin = rotate(pin, Vec3.ZERO, axes[j], rest[j]);
                        }
                        // The turn most closely aligned with the limb, and above TWIST, is locked.
                        // At most one turn is locked.
                        if (Math.abs(pin.dot(along)) > most) {
                            most = Math.abs(pin.dot(along));
                            twist = i;
                        }
                    }
                    if (twist >= 0) {
                        lo[twist] = hi[twist] = rest[twist];
                    }
                }
            }
            if (ankle >= 0) {
                for (int i = ankle; i < n; i++) {
                    lo[i] = hi[i] = rest[i];
                }
            }
            return ankle;
        }

        /**
         * {@link #levelAnkle} with a mark and heading worked out from {@code down}
         * and the rest pose, or neither when {@code rest} is null.
         */
        static double[] levelAnkle(Vec3 tip, Vec3 target, Vec3[] pivots, Vec3[] axes, double[] lo, double[] hi,
                double[] ankleLo, double[] ankleHi, Vec3 down, Vec3 wantDown, double[] solved, int ankle,
                double[] rest) {
            Vec3 mark = null, heading = null;
            if (rest != null) {
                Vec3 first = down.cross(Math.abs(down.x) < 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 0, 1)).normalize();
                Vec3[] marks = {first, down.cross(first).normalize()};
                mark = marks[leveller(marks, axes, rest, wantDown)];
                heading = forward(mark, zeros(pivots.length), axes, rest);
            }
            return levelAnkle(tip, target, pivots, axes, lo, hi, ankleLo, ankleHi, down, wantDown, solved,
                    ankle, mark, heading);
        }

        /** Which of the two marks lies flatter across {@code wantDown} in the rest pose. */
        static int leveller(Vec3[] marks, Vec3[] axes, double[] rest, Vec3 wantDown) {
            double[] level = new double[2];
            for (int m = 0; m < 2; m++) {
                Vec3 then = forward(marks[m], zeros(axes.length), axes, rest);
                level[m] = then.subtract(wantDown.scale(then.dot(wantDown))).lengthSqr();
            }
            // On a tie, the first mark is chosen.
            return level[1] > level[0] ? 1 : 0;
        }

        /**
         * The held heading flattened across {@code down}, or the foot's own heading
         * turned at most {@code most} towards it when they are further apart.
         */
        static Vec3 heldHeading(Vec3 own, Vec3 held, Vec3 down, double most) {
            Vec3 mine = own.subtract(down.scale(own.dot(down)));
            Vec3 kept = held.subtract(down.scale(held.dot(down)));
            if (mine.lengthSqr() < 1e-6) {
                return held;
            }
            if (kept.lengthSqr() < 1e-6) {
                return mine.normalize();
            }
            mine = mine.normalize();
            kept = kept.normalize();
            double turn = Math.atan2(down.dot(mine.cross(kept)), mine.dot(kept));
            // A held heading within most is kept exactly. Otherwise the foot's own heading turns
            // only by most towards it.
            return Math.abs(turn) <= most ? kept : rotate(mine, Vec3.ZERO, down, Math.clamp(turn, -most, most));
        }

        /**
         * Turns the first locked turn of the first joint by {@code share} of the
         * angle about {@code down} between the foot's heading and {@code heading},
         * and locks it there.
         *
         * @return the turn changed, or -1 when the first joint has no locked turn
         */
        static int turnLeg(Vec3[] axes, double[] lo, double[] hi, double[] rest, double[] least, double[] most,
                int[] joint, Vec3 own, Vec3 heading, Vec3 down, double share) {
            Vec3 mine = own.subtract(down.scale(own.dot(down)));
            for (int i = 0; i < axes.length; i++) {
                if (joint[i] != joint[0]) {
                    return -1;
                }
                // Only a locked turn of the first joint is moved, and the first one found is used.
                if (lo[i] != hi[i]) {
                    continue;
                }
                Vec3 pin = axes[i];
                for (int j = i - 1; j >= 0; j--) {
                    pin = rotate(pin, Vec3.ZERO, axes[j], rest[j]);
                }
                double turn = Math.atan2(down.dot(mine.cross(heading)), mine.dot(heading));
                // The turn is scaled by how upright this axis is, so an axis lying flat gives no
                // heading change.
                double angle = Math.clamp(rest[i] + share * turn * pin.dot(down), least[i], most[i]);
                rest[i] = angle;
                hi[i] = angle;
                lo[i] = angle;
                return i;
            }
            return -1;
        }

        /**
         * Levels the sole by walking the turns from {@code ankle} on down the tilt,
         * also turning the mark towards the heading when one is given, and lets the
         * rest of the leg reach for the target again after each round.
         */
        static double[] levelAnkle(Vec3 tip, Vec3 target, Vec3[] pivots, Vec3[] axes, double[] lo, double[] hi,
                double[] ankleLo, double[] ankleHi, Vec3 down, Vec3 wantDown, double[] solved, int ankle,
                Vec3 mark, Vec3 heading) {
            int n = pivots.length;
            double[] delta = solved.clone();
            double[] low = lo.clone(), high = hi.clone();
            if (heading != null) {
                heading = heading.subtract(wantDown.scale(heading.dot(wantDown)));
            }
            for (int round = 0; round < 12; round++) {
                for (int i = ankle; i < n; i++) {
                    // The cross product's length is the sine of the tilt, and its direction is the
                    // axis that would level it.
                    Vec3 tilt = forward(down, zeros(n), axes, delta).cross(wantDown);
                    /* This turn's axis as the turns before it carry it. */
                    Vec3 pin = axes[i];
                    for (int j = i - 1; j >= 0; j--) {
                        pin = rotate(pin, Vec3.ZERO, axes[j], delta[j]);
                    }
                    double turn = tilt.dot(pin);
                    /* The mark's angle from the heading about the vertical, weighted by how upright this axis is. */
                    if (mark != null) {
                        Vec3 now = forward(mark, zeros(n), axes, delta);
                        now = now.subtract(wantDown.scale(now.dot(wantDown)));
                        turn += Math.atan2(wantDown.dot(now.cross(heading)), now.dot(heading)) * pin.dot(wantDown);
                    }
                    // At most 0.3 rad per turn per round, within the ankle's own limits.
                    delta[i] = Math.clamp(delta[i] + Math.clamp(turn, -0.3, 0.3), ankleLo[i], ankleHi[i]);
                    // The turn is locked at its new angle, so the approach below moves only the
                    // rest of the leg.
                    low[i] = high[i] = delta[i];
                }
                approach(tip, target, pivots, axes, low, high, delta, 4);
            }
            return delta;
        }

        /**
         * The point furthest from {@code from} towards {@code to} that
         * {@link #unfolded} leaves untouched.
         */
        static double[] withinFold(Vec3 tip, Vec3[] pivots, Vec3[] axes, double[] from, double[] to,
                double[] rest, Vec3 up, double goalRise) {
            DoubleFunction<double[]> at = s -> {
                double[] mixed = from.clone();
                for (int i = 0; i < mixed.length; i++) {
                    mixed[i] += (to[i] - from[i]) * s;
                }
                return mixed;
            };
            return at.apply(largestFine(s -> {
                double[] mixed = at.apply(s);
                return Arrays.equals(mixed, unfolded(tip, pivots, axes, mixed, rest, up, goalRise));
            }));
        }

        /** {@link #drift} with the default {@link #LEVEL_RATE}. */
        private static void drift(Vec3 tip, Vec3[] pivots, Vec3[] axes, double[] lo, double[] hi, double[] rest,
                Vec3 down, Vec3 wantDown, double[] delta) {
            drift(tip, pivots, axes, lo, hi, rest, down, wantDown, delta, LEVEL_RATE);
        }

        /**
         * Pulls each turn towards its rest and the sole towards level, without
         * moving the foot.
         */
        private static void drift(Vec3 tip, Vec3[] pivots, Vec3[] axes, double[] lo, double[] hi, double[] rest,
                Vec3 down, Vec3 wantDown, double[] delta, double level) {
            int n = pivots.length;
            Vec3[] jacobian = jacobian(tip, pivots, axes, delta);
            Vec3 turned = forward(down, zeros(n), axes, delta);
            Vec3 tilt = turned.cross(wantDown);
            double[] pull = new double[n];
            for (int i = 0; i < n; i++) {
                // Each pull is capped at 0.2 rad per drift.
                pull[i] = Math.clamp(REST_RATE * (rest[i] - delta[i]) + level * axes[i].dot(tilt), -0.2, 0.2);
            }
            keepingFoot(jacobian, pull, lo, hi, delta);
        }

        /**
         * Applies a per-turn pull with the part that would move the foot taken out,
         * dropping turns that would be pushed past a limit until none are.
         */
        private static void keepingFoot(Vec3[] jacobian, double[] pull, double[] lo, double[] hi, double[] delta) {
            int n = delta.length;
            boolean again;
            double[] seen;
            do {
                Vec3 moved = Vec3.ZERO;
                for (int c = 0; c < n; c++) {
                    moved = moved.add(jacobian[c].scale(pull[c]));
                }
                // The least-squares turns that would reproduce the foot motion are subtracted,
                // leaving pulls that move the foot only as little as possible.
                seen = dls(jacobian, moved);
                again = false;
                for (int i = 0; i < n; i++) {
                    /* What this turn would be moved by once the foot's motion is taken out. */
                    double turn = pull[i] - seen[i];
                    // A turn that would go past its limit is dropped together with its pull, and
                    // the projection is solved again.
                    if (delta[i] <= lo[i] + 1e-9 && turn < -1e-9 || delta[i] >= hi[i] - 1e-9 && turn > 1e-9) {
                        jacobian[i] = Vec3.ZERO;
                        pull[i] = 0;
                        again = true;
                    }
                }
            } while (again);
            for (int i = 0; i < n; i++) {
                delta[i] = Math.clamp(delta[i] + pull[i] - seen[i], lo[i], hi[i]);
            }
        }

        /**
         * The turn of the ankle, within {@code most}, that brings the sole round to
         * {@code wantDown} about the ankle's axis, or zero when either lies too
         * close to that axis.
         */
        static double ankleLevel(Vec3 down, Vec3 wantDown, Vec3[] axes, double[] delta, int ankle, double most) {
            int n = axes.length;
            Vec3 sole = forward(down, zeros(n), axes, delta);
            Vec3 axis = forward(axes[ankle], zeros(n), axes, delta).normalize();
            Vec3 d = sole.subtract(axis.scale(sole.dot(axis)));
            Vec3 w = wantDown.subtract(axis.scale(wantDown.dot(axis)));
            // Below 0.3, the direction lies within about 17 degrees of the axis, and turning about
            // it barely moves it.
            if (d.length() < 0.3 || w.length() < 0.3) {
                return 0.0;
            }
            return Math.clamp(Math.atan2(axis.dot(d.cross(w)), d.dot(w)), -most, most);
        }

        /**
         * With all pivots at the origin, forward turns a direction without moving it.
         */
        private static Vec3[] zeros(int n) {
            Vec3[] z = new Vec3[n];
            Arrays.fill(z, Vec3.ZERO);
            return z;
        }

        /** How the tip moves per radian of each turn, at {@code delta}. */
        static Vec3[] jacobian(Vec3 tip, Vec3[] pivots, Vec3[] axes, double[] delta) {
            int n = pivots.length;
            Vec3[] jacobian = new Vec3[n];
            Vec3[] at = new Vec3[n];
            Vec3 point = tip;
            for (int i = n - 1; i >= 0; i--) {
                at[i] = point;
                point = rotate(point, pivots[i], axes[i], delta[i]);
            }
            /* Each column is carried through the rotations of the turns before it. */
            double[] carry = {1, 0, 0, 0, 1, 0, 0, 0, 1};
            for (int i = 0; i < n; i++) {
                Vec3 carried = rotate(at[i], pivots[i], axes[i], delta[i]);
                Vec3 local = axes[i].cross(carried.subtract(pivots[i]));
                jacobian[i] = times(carry, local);
                // The carry accumulates the rotations of the turns before the next one.
                carry = times(carry, turn(axes[i], delta[i]));
            }
            return jacobian;
        }

        /** The rotation about {@code axis} by {@code angle}, as a row-major 3x3. */
        private static double[] turn(Vec3 axis, double angle) {
            double c = Math.cos(angle), s = Math.sin(angle), t = 1 - c;
            double x = axis.x, y = axis.y, z = axis.z;
            return new double[] {
                    t * x * x + c, t * x * y - s * z, t * x * z + s * y,
                    t * x * y + s * z, t * y * y + c, t * y * z - s * x,
                    t * x * z - s * y, t * y * z + s * x, t * z * z + c
            };
        }

        private static double[] times(double[] a, double[] b) {
            double[] m = new double[9];
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    m[3 * r + c] = a[3 * r] * b[c] + a[3 * r + 1] * b[3 + c] + a[3 * r + 2] * b[6 + c];
                }
            }
            return m;
        }

        private static Vec3 times(double[] m, Vec3 v) {
            return new Vec3(
                    m[0] * v.x + m[1] * v.y + m[2] * v.z,
                    m[3] * v.x + m[4] * v.y + m[5] * v.z,
                    m[6] * v.x + m[7] * v.y + m[8] * v.z);
        }

        /** {@code argmin |J θ − e|² + λ|θ|²}, solved through the 3x3 of {@code J Jᵀ}. */
        static double[] dls(Vec3[] jacobian, Vec3 rhs) {
            // J Jᵀ + λI is symmetric positive definite, so det is positive. The cofactors solve
            // it, and the step is Jᵀ times the solution.
            double a = DAMPING, b = 0, c = 0, d = DAMPING, e = 0, f = DAMPING;
            for (Vec3 j : jacobian) {
                a += j.x * j.x;
                b += j.x * j.y;
                c += j.x * j.z;
                d += j.y * j.y;
                e += j.y * j.z;
                f += j.z * j.z;
            }
            double A = d * f - e * e, B = c * e - b * f, C = b * e - c * d, D = a * f - c * c, E = b * c - a * e,
                    F = a * d - b * b;
            double det = a * A + b * B + c * C;
            Vec3 y = new Vec3(
                    (A * rhs.x + B * rhs.y + C * rhs.z) / det,
                    (B * rhs.x + D * rhs.y + E * rhs.z) / det,
                    (C * rhs.x + E * rhs.y + F * rhs.z) / det);
            double[] step = new double[jacobian.length];
            for (int i = 0; i < step.length; i++) {
                step[i] = jacobian[i].dot(y);
            }
            return step;
        }
    }

}

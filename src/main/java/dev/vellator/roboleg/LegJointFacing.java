package dev.vellator.roboleg;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Bends an unassembled leg joint when a player right-clicks one of its faces
 * with a block item. A side face bends the joint toward it, provided a pose
 * exists that keeps the joint's hinge axis (or, for a ball clicked along its
 * pin, its front) where it is. The front face resets the bend.
 */
@EventBusSubscriber(modid = "roboleg")
public final class LegJointFacing {

    /**
     * The pose a joint in {@code frame} would take when bent toward
     * {@code wall}, trying {@code preferred} as its aim first; null if there is
     * none.
     */
    static Pose turned(HingeFrame frame, Direction wall, boolean ball, Direction preferred) {
        // Unit vector pointing out of the clicked face.
        Vec3 into = Vec3.atLowerCornerOf(wall.getNormal());
        // A face along the frame's up axis is never a bend target.
        if (Math.abs(into.dot(frame.up())) > 0.5) return null;
        // Frontal means the face lies along the hinge axis. Only a ball may bend that way, and it
        // then keeps its front instead of its axis.
        boolean frontal = Math.abs(into.dot(frame.right())) > 0.5;
        if (frontal && !ball) return null;

        // Search order: the preferred aim first, then horizontal directions across the wall's
        // axis, then those along it. No direction appears twice.
        ArrayList<Direction> candidates = new ArrayList<>();
        candidates.add(preferred);
        for (Direction d : Direction.Plane.HORIZONTAL)
            if (d != preferred && d.getAxis() != wall.getAxis()) candidates.add(d);
        // Then the remaining horizontal directions, those along the wall's axis.
        for (Direction d : Direction.Plane.HORIZONTAL)
            if (!candidates.contains(d)) candidates.add(d);

        // The first aim and rotation that keeps the required vector wins, so the candidate order
        // decides which pose is returned.
        for (Direction aim : candidates)
            for (int rotation = 0; rotation < 4; rotation++) {
                HingeFrame local = HingeFrame.of(wall, aim, rotation);
                boolean placed = frontal
                        ? local.front().distanceToSqr(frame.front()) < 1.0E-6
                        : local.right().distanceToSqr(frame.right()) < 1.0E-6;
                if (placed) return new Pose(wall, aim, rotation);
            }
        return null;
    }

    @SubscribeEvent
    public static void place(PlayerInteractEvent.RightClickBlock e) {
        Level level = e.getLevel();
        Direction wall = e.getFace();
        // Runs on the server only. A click event may carry no face.
        if (level.isClientSide || wall == null) return;
        // Only a click holding a block item bends the joint.
        if (!(e.getItemStack().getItem() instanceof BlockItem)) return;
        if (!e.getEntity().mayBuild()) return;

        BlockPos pos = e.getPos();
        BlockState state = level.getBlockState(pos);
        boolean ball = state.getBlock() instanceof LegBallBlock;
        if (!ball && !(state.getBlock() instanceof LegHingeBlock)) return;
        if (!(level.getBlockEntity(pos) instanceof AimHingeEntity joint)) return;
        // Only when the space in front of the clicked face is open.
        if (!level.getBlockState(pos.relative(wall)).canBeReplaced()) return;
        Direction facing = state.getValue(TurretBearingBlock.FACING);
        // The back face is never a bend target.
        if (wall == facing.getOpposite()) return;
        // An assembled joint keeps its facing.
        if (joint.isAssembled()) return;
        // Clicking the front face resets the bend.
        if (wall == facing) {
            // A null bend clears any earlier bend.
            joint.bend(null);
            return;
        }
        // The front must be open too.
        if (!level.getBlockState(pos.relative(facing)).canBeReplaced()) return;

        HingeFrame frame = HingeFrame.of(state);
        Direction aim = state.getValue(TurretBearingBlock.AIM_FACING);
        // turned only checks that a pose exists; the joint stores just the clicked wall.
        if (turned(frame, wall, ball, aim) != null) joint.bend(wall);
    }

    /** A joint's facing, aim and turn. */
    record Pose(Direction facing, Direction aim, int turn) {}

    private LegJointFacing() {}
}

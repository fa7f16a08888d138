package dev.vellator.roboleg;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBoard;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsFormatter;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.List;

import net.createmod.catnip.math.AngleHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A leg's toe-yaw dial, setting {@link LegEntity#toeYaw}. It is inactive on Leg Computers.
 * The range follows the leg's yaw limit ({@link #limit}), falling back to
 * {@link LegPose#DEFAULT_LIMIT} when the stored limit is not valid.
 */
public final class LegYawBehaviour extends ScrollValueBehaviour {

    private final LegEntity leg;

    public LegYawBehaviour(LegEntity leg) {
        super(Component.translatable("gui.roboleg.leg_yaw"), leg, new TopBox());
        this.leg = leg;
        onlyActiveWhen(() -> !(leg.getBlockState().getBlock() instanceof LegComputerBlock));
        // ±75 is the widest valid limit; synchronizeValue narrows the range to the leg's own
        // limit.
        between(-75, 75);
        withFormatter(LegYawBehaviour::signed);
        withCallback(v -> {
            leg.toeYaw = v;
            // The pose baseline and resting plan are now stale.
            leg.resetContact();
            leg.resetTerrainReference();
        });
    }

    /** The box's face: the top, or the side opposite the leg's facing when its shaft faces up. */
    static Direction boxFace(BlockState state) {
        // With the shaft facing up, the box moves to the side opposite FACING, keeping it off the
        // shaft's face.
        return state.getBlock() instanceof LegBlock b && b.shaftFace(state) == Direction.UP
                ? state.getValue(LegBlock.FACING).getOpposite() : Direction.UP;
    }

    /** The value box, set just inside the face given by {@link #boxFace}. */
    private static final class TopBox extends ValueBoxTransform {
        @Override
        public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
            Vec3i normal = boxFace(state).getNormal();
            // 0.46875 is 15/32, which leaves the box 1/32 of a block inside the face.
            return new Vec3(0.5, 0.5, 0.5).add(Vec3.atLowerCornerOf(normal).scale(0.46875));
        }

        @Override
        public void rotate(LevelAccessor level, BlockPos pos, BlockState state, PoseStack ms) {
            Direction face = boxFace(state);
            boolean top = face == Direction.UP;
            // On top, the box turns with FACING and the 90° X turn lays it flat; on a side, it
            // faces that side.
            ms.mulPose(Axis.YP.rotationDegrees(AngleHelper.horizontalAngle(top ? state.getValue(LegBlock.FACING) : face) + 180));
            if (top)
                ms.mulPose(Axis.XP.rotationDegrees(90));
        }
    }

    /** Signed degrees, with a plus sign on positive values. */
    private static String signed(int degrees) {
        return (degrees > 0 ? "+" : "") + degrees + "°";
    }

    // The leg's yaw limit in whole degrees, or the default when the stored one is not valid.
    int limit() {
        // Floor keeps a fractional limit inside itself, so 60.7 gives 60.
        return (int) Math.floor(LegPose.validLimit(leg.maxYaw) ? leg.maxYaw : LegPose.DEFAULT_LIMIT);
    }

    void synchronizeValue() {
        int limit = limit();
        between(-limit, limit);
        // Only the dial is clamped and rounded; a toeYaw beyond a lowered limit stays stored until
        // it is set again.
        value = (int) Math.round(Math.max(-limit, Math.min(limit, leg.toeYaw)));
    }

    /** Row 0 holds positive values, row 1 negative ones. */
    @Override
    public ValueSettingsBoard createBoard(Player player, BlockHitResult hit) {
        synchronizeValue();
        // The board runs from 0 to the limit with marks every 10, in a plus row and a minus row.
        return new ValueSettingsBoard(label, limit(), 10,
                List.of(Component.literal("+"), Component.literal("−")),
                new ValueSettingsFormatter(s -> Component.literal(signed(s.row() == 0 ? s.value() : -s.value()))));
    }

    @Override
    public ValueSettings getValueSettings() {
        synchronizeValue();
        // A negative value goes to row 1 as its magnitude; zero shows in row 0.
        return new ValueSettings(value < 0 ? 1 : 0, Math.abs(value));
    }

    @Override
    public void setValueSettings(Player player, ValueSettings settings, boolean ctrlDown) {
        if (player.isSpectator() || !player.mayBuild()) return;
        if (settings.row() < 0 || settings.row() > 1) return;
        // Input outside the two rows or the current limit is ignored, not clamped.
        if (settings.value() < 0 || settings.value() > limit()) return;
        // Refreshes the range to the current limit before setValue applies the new value.
        synchronizeValue();
        setValue(settings.row() == 0 ? settings.value() : -settings.value());
        playFeedbackSound(this);
    }
}

/*
 * Exposes the yaw of an ornithopter bearing's wing as a scrollable setting from -30 to 30 degrees.
 * The wing's own yaw field is the only stored copy. The constructor seeds the displayed value from
 * it, the callback writes each change back, and tick re-reads it every tick. Because read and
 * write are empty, saving and syncing the yaw are left to the wing. The value board shows board
 * positions 0 to 60 on one row and subtracts 30 to get the yaw.
 */
package dev.vellator.roboleg;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBoard;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsFormatter;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.List;

import net.createmod.catnip.math.AngleHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Scrollable wing yaw in degrees, from -30 to 30. The value itself lives on the wing.
 */
public final class WingYawSetting extends ScrollValueBehaviour {
    private static final BehaviourType<WingYawSetting> TYPE = new BehaviourType<>("WingYaw");

    private final OrnithopterBearingEntity wing;

    WingYawSetting(final OrnithopterBearingEntity wing) {
        super(Component.translatable("gui.roboleg.wing_yaw"), wing, new Box());
        this.wing = wing;
        // The range is inclusive at both ends. The board methods below shift it by 30, so -30
        // becomes 0 and 30 becomes 60.
        between(-30, 30);
        // Seeds the displayed value so the first render shows the yaw the wing already holds.
        value = wing.yaw;
        withFormatter(v -> v + "°");
        // Each change goes to the wing. The wing is then marked for saving and sent to clients,
        // because this behaviour persists nothing itself.
        withCallback(v -> {
            wing.yaw = v;
            wing.setChanged();
            wing.sendData();
        });
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    @Override
    public int netId() {
        return 3;
    }

    @Override
    public void tick() {
        // Overwriting the value after super.tick means the display follows the wing even when its
        // yaw changes without passing through this behaviour.
        super.tick();
        // Keep display synced from the wing's yaw
        value = wing.yaw;
    }

    @Override
    public @org.jetbrains.annotations.Nullable ValueSettingsBoard createBoard(final Player player, final BlockHitResult hit) {
        // The board runs from 0 to 60 on one row. The formatter shows board position s as s - 30
        // degrees, so position 45 is labelled 15°.
        return new ValueSettingsBoard(label, 60, 5,
                List.of(Component.literal("°")),
                new ValueSettingsFormatter(s -> Component.literal((s.value() - 30) + "°")));
    }

    @Override
    public ValueSettingsBehaviour.ValueSettings getValueSettings() {
        // The yaw is shifted onto the board's scale, always on row 0. For example, a yaw of -10
        // becomes position 20.
        return new ValueSettingsBehaviour.ValueSettings(0, wing.yaw + 30);
    }

    @Override
    public void setValueSettings(final Player player, final ValueSettingsBehaviour.ValueSettings valueSetting, final boolean ctrlDown) {
        // Spectators, players who may not build, and any row other than 0 are ignored.
        if (player.isSpectator() || !player.mayBuild() || valueSetting.row() != 0) return;
        // Out-of-range board values are dropped rather than clamped.
        if (valueSetting.value() < 0 || valueSetting.value() > 60) return;
        // The board position is turned back into a yaw, so 45 becomes 15. The callback then passes
        // that yaw to the wing.
        setValue(valueSetting.value() - 30);
        playFeedbackSound(this);
    }

    @Override
    public void read(final CompoundTag nbt, final HolderLookup.Provider registries, final boolean clientPacket) {
        // The wing holds the yaw
    }

    @Override
    public void write(final CompoundTag nbt, final HolderLookup.Provider registries, final boolean clientPacket) {
        // The wing holds the yaw
    }

    /**
     * Places the value box on top of the block, pushed toward the block's facing side and laid
     * flat.
     */
    private static final class Box extends ValueBoxTransform {
        Box() {
            scale = 0.27f;
        }

        @Override
        public Vec3 getLocalOffset(final LevelAccessor level, final BlockPos pos, final BlockState state) {
            final Direction facing = state.getValue(OrnithopterBearingBlock.FACING);
            // The offset is 0.30 blocks along the facing normal. Facing north (0,0,-1) puts the
            // box at (0.5, 1.01, 0.2), just above the top face.
            final Vec3 inward = Vec3.atLowerCornerOf(facing.getNormal()).scale(0.30);
            return new Vec3(0.5, 1.01, 0.5).add(inward);
        }

        @Override
        public void rotate(final LevelAccessor level, final BlockPos pos, final BlockState state, final PoseStack ms) {
            // First turns to the facing's horizontal angle plus 180, then tips 90 degrees about X
            // so the box lies on the top face.
            ms.mulPose(Axis.YP.rotationDegrees(AngleHelper.horizontalAngle(state.getValue(OrnithopterBearingBlock.FACING)) + 180));
            ms.mulPose(Axis.XP.rotationDegrees(90));
        }
    }
}

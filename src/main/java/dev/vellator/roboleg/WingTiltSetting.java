/*
 * Lets a player set the bearing's tilt limit from 10 to 45 degrees, the same range
 * WingGyro.tiltToward clamps its limit to. The board works in offsets from 10, so getValueSettings
 * subtracts 10 and setValueSettings adds it back. The callback then stores the limit in the
 * bearing, marks it changed and syncs it. Tick mirrors the bearing's value afterward.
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

/** Scroll value for the maximum ornithopter tilt, in degrees. */
public final class WingTiltSetting extends ScrollValueBehaviour {

	private static final BehaviourType<WingTiltSetting> TYPE =
			new BehaviourType<>("WingTiltLimit");

	private final OrnithopterBearingEntity wing;

	WingTiltSetting(OrnithopterBearingEntity wing) {
		super(Component.translatable("gui.roboleg.wing_tilt_limit"), wing, new Box());
		this.wing = wing;
		// Must match the board range of 0..35 plus the offset of 10 used in createBoard and
		// setValueSettings.
		between(10, 45);
		value = wing.tiltLimit;
		withFormatter(v -> v + "\u00b0");
		withCallback(v -> {
			wing.tiltLimit = v;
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
		// The ornithopter's third value slot.
		return 2;
	}

	@Override
	public void tick() {
		super.tick();
		value = wing.tiltLimit;
	}

	@Override
	public ValueSettingsBoard createBoard(Player player, BlockHitResult hitResult) {
		// The board has 35 steps with marks every 5, and each label adds 10, so board value 20
		// reads 30°.
		return new ValueSettingsBoard(label, 35, 5, List.of(Component.literal("\u00b0")), new ValueSettingsFormatter(v -> Component.literal((v.value() + 10) + "\u00b0")));
	}

	@Override
	public ValueSettingsBehaviour.ValueSettings getValueSettings() {
		// Maps the stored limit back onto the board, so a limit of 30 becomes 20.
		return new ValueSettingsBehaviour.ValueSettings(0, wing.tiltLimit - 10);
	}

	@Override
	public void setValueSettings(Player player,
			ValueSettingsBehaviour.ValueSettings valueSetting, boolean ctrlHeld) {
		// Board values outside 0..35, rows other than 0, spectators and players who may not build
		// are all dropped; picking 20 stores 30.
		if (player.isSpectator() || !player.mayBuild() || valueSetting.row() != 0 || valueSetting.value() < 0 || valueSetting.value() > 35) return;
		setValue(valueSetting.value() + 10);
		playFeedbackSound(this);
	}

	// The tilt limit is stored by the bearing itself.
	@Override
	public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
	}

	@Override
	public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
	}

	private static final class Box extends ValueBoxTransform {
		Box() {
			scale = 0.27f;
		}

		@Override
		public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
			Direction facing = state.getValue(OrnithopterBearingBlock.FACING);
			// The box sits on the top face, 0.30 toward the side opposite the facing, while the
			// WingSetting boxes are shifted sideways.
			return new Vec3(0.5, 1.01, 0.5)
					.add(Vec3.atLowerCornerOf(facing.getOpposite().getNormal()).scale(0.30));
		}

		@Override
		public void rotate(LevelAccessor level, BlockPos pos, BlockState state, PoseStack ms) {
			Direction facing = state.getValue(OrnithopterBearingBlock.FACING);
			// Turns the box to the facing's horizontal angle plus 180, then tips it 90 degrees
			// about X.
			ms.mulPose(Axis.YP.rotationDegrees(
					AngleHelper.horizontalAngle(facing) + 180));
			ms.mulPose(Axis.XP.rotationDegrees(90));
		}
	}
}

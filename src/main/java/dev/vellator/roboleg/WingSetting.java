/*
 * Edits two settings of an ornithopter bearing through one scroll-value behaviour, with the phase
 * flag picking which. One is flap amplitude in degrees from 10 to 60. The other is a phase side of
 * 0 or 1, which the bearing keeps as a phaseOffset of 0 or 180. Each accepted value is written
 * straight into the bearing, which is marked changed and synced. Every tick the shown value is
 * read back from the bearing, so its fields stay the only stored copy.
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
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The ornithopter bearing's flap amplitude and phase settings, one class for both.
 */
public final class WingSetting extends ScrollValueBehaviour {

	/**
	 * Separate behaviour types keep the two instances on one bearing apart, and getType returns
	 * PHASE or AMPLITUDE according to the flag.
	 */
	private static final BehaviourType<WingSetting> AMPLITUDE =
			new BehaviourType<>("FlapAmplitude");
	private static final BehaviourType<WingSetting> PHASE =
			new BehaviourType<>("FlapPhase");

	private final OrnithopterBearingEntity wing;
	private final boolean phase;

	WingSetting(OrnithopterBearingEntity wing, boolean phase) {
		super(Component.translatable(phase
				? "gui.roboleg.wing_phase" : "gui.roboleg.wing_amplitude"), wing, new Box(phase));
		this.wing = wing;
		this.phase = phase;

		// The bounds depend on the slot, and setValueSettings checks a board pick against the same
		// bounds.
		between(phase ? 0 : 10, phase ? 1 : 60);
		withFormatter(v -> phase ? sideName(v).getString() : (v + "\u00b0"));
		// A phase value v becomes phaseOffset v * 180, so 1 gives 180 and the right-side label;
		// amplitude is stored unchanged.
		withCallback(v -> {
			if (phase)
				wing.phaseOffset = v * 180;
			else
				wing.amplitude = v;
			wing.setChanged();
			wing.sendData();
		});
		// Reverses the callback mapping, so a phaseOffset of 180 shows as 1.
		value = phase ? wing.phaseOffset / 180 : wing.amplitude;
	}

	static MutableComponent sideName(int side) {
		return Component.translatable(side == 0 ? "gui.roboleg.wing_left" : "gui.roboleg.wing_right");
	}

	@Override
	public ValueSettingsBoard createBoard(Player player, BlockHitResult hitResult) {
		// Phase uses a one-row board with values 0 and 1, labelled left and right instead of shown
		// as numbers.
		if (!phase) return super.createBoard(player, hitResult);
		return new ValueSettingsBoard(
				label, 1, 1, List.of(Component.translatable("gui.roboleg.wing_phase")),
				new ValueSettingsFormatter(
						settings -> sideName(settings.value())));
	}

	@Override
	public void setValueSettings(Player player,
			ValueSettingsBehaviour.ValueSettings settings,
			boolean ctrlDown) {
		// Spectators, players who may not build, rows other than 0 and values outside the slot's
		// range are ignored, and no sound plays.
		if (player.isSpectator() || !player.mayBuild() || settings.row() != 0
				|| settings.value() < (phase ? 0 : 10) || settings.value() > (phase ? 1 : 60)) return;
		setValue(settings.value());
		playFeedbackSound(this);
	}

	@Override
	public BehaviourType<?> getType() {
		return phase ? PHASE : AMPLITUDE;
	}

	// Distinct id per slot.
	public int netId() {
		return phase ? 1 : 0;
	}

	@Override
	public void tick() {
		super.tick();
		// Keep the shown value in step with the bearing.
		value = phase ? wing.phaseOffset / 180 : wing.amplitude;
	}

	/**
	 * Nothing is saved here; the bearing's own amplitude and phaseOffset carry the value, and tick
	 * restores it.
	 */
	@Override
	public void write(CompoundTag nbt,
			HolderLookup.Provider registries, boolean clientPacket) {
	}

	@Override
	public void read(CompoundTag nbt,
			HolderLookup.Provider registries, boolean clientPacket) {
	}

	private static final class Box extends ValueBoxTransform {
		private final boolean phase;

		Box(boolean phase) {
			this.phase = phase;
			scale = 0.3f;
		}

		@Override
		public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos,
				BlockState state) {
			Direction facing = state.getValue(OrnithopterBearingBlock.FACING);
			// Both boxes sit on the top face, 0.22 to either side along the facing's clockwise
			// direction, or along east for up and down facings; phase goes on the positive side
			// and amplitude on the negative.
			Direction side = facing.getAxis().isHorizontal()
					? facing.getClockWise() : Direction.EAST;
			return new Vec3(0.5, 1.01, 0.5)
					.add(Vec3.atLowerCornerOf(side.getNormal()).scale(phase ? 0.22 : -0.22));
		}

		@Override
		public void rotate(LevelAccessor level, BlockPos pos, BlockState state,
				PoseStack poseStack) {
			Direction facing = state.getValue(OrnithopterBearingBlock.FACING);
			float angle = AngleHelper.horizontalAngle(facing);
			poseStack.mulPose(Axis.YP.rotationDegrees(angle + 180));
			poseStack.mulPose(Axis.XP.rotationDegrees(90));
		}
	}
}

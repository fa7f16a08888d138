/*
 * Holds the rest angle for one joint axis as a scroll value from 0 to 2·range, where range is 90
 * on an AimHingeEntity and 180 otherwise, and the angle in degrees is the value minus range. A new
 * box starts at range, which is 0°. A hinge uses one box with axis 0, while a ball joint uses one
 * box per axis, and each box has its own net id, type key and save tag. The display text and the
 * clipboard multiply the angle by the sign of bearing.frame(axis), and readFromClipboard reverses
 * that flip before storing. apply sets all of a joint's boxes at once from a player's list of
 * angles.
 */
package dev.vellator.roboleg;

import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBoard;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsFormatter;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

/** A hinge's single rest-angle box, or a ball joint's rest on one of its three axes. */
public final class BearingRestBehaviour extends ScrollValueBehaviour {

    /**
     * One type key per axis, so a ball joint's boxes can live side by side on one block entity.
     */
    private static final BehaviourType<BearingRestBehaviour> REST = new BehaviourType<>("LegRest");
    private static final BehaviourType<BearingRestBehaviour> SECOND = new BehaviourType<>("LegRest2");
    private static final BehaviourType<BearingRestBehaviour> THIRD = new BehaviourType<>("LegRest3");

    private final TurretBearingEntity bearing;
    /**
     * The label, control box, net id, type key and save key all derive from this axis.
     */
    private final int axis; // 0 for a hinge

    BearingRestBehaviour(TurretBearingEntity bearing) {
        this(bearing, 0);
    }

    BearingRestBehaviour(TurretBearingEntity bearing, int axis) {
        super(Component.translatable("gui.roboleg.leg_rest" + (bearing instanceof LegBallEntity
                        ? "_ball" + (axis + 1) : "")),
                bearing, new AimingControlBox(!(bearing instanceof LegBallEntity) ? AimingControlBox.Control.REST
                : axis == 0 ? AimingControlBox.Control.REST_1
                : axis == 1 ? AimingControlBox.Control.REST_2 : AimingControlBox.Control.REST_3));
        this.bearing = bearing;
        this.axis = axis;
        onlyActiveWhen(() -> false);
        // For a hinge this is 0..180 with a start value of 90, so a fresh box rests at 0°.
        between(0, 2 * range());
        value = range();
        // The shown sign follows the frame; for example, hinge value 120 is +30° stored, and it is
        // shown as "-30°" when the frame's sign is −1.
        withFormatter(v -> signed(bearing.frame(axis).sign() *
                Math.clamp(v - range(), -range(), range())));
    }

    private int range() {
        return bearing instanceof AimHingeEntity ? 90 : 180;
    }

    /** Bearing-relative rest angle in degrees. */
    public int degrees() {
        return Math.clamp(getValue() - range(), -range(), range());
    }

    /** Set the rest angle. */
    public void angle(int degrees) {
        // For example, angle(100) on a hinge clamps to 90 and stores 180.
        setValue(Math.clamp(degrees, -range(), range()) + range());
    }

    private static String signed(int v) {
        return (v > 0 ? "+" : "") + v + "°";
    }

    @Override
    public int netId() {
        // The ids are 1, 2 and 3 for axes 0, 1 and 2.
        return 1 + axis;
    }

    /** The rest angle is edited in the joint settings screen instead of the value board. */
    public boolean acceptsValueSettings() {
        return false;
    }

    @Override
    public void onShortInteract(Player player, InteractionHand hand, Direction side, BlockHitResult hitResult) {
        // The screen opens only on the client; on the server a short interaction does nothing.
        if (player.level().isClientSide)
            JointSettingsScreen.open(bearing);
    }

    // clipboard values are unsigned; the row carries the sign
    @Override
    public boolean writeToClipboard(HolderLookup.Provider provider, CompoundTag tag, Direction side) {
        // For example, a stored −20° in a frame with sign −1 is shown as +20° and saved as Value
        // 20, Row 0.
        int shown = bearing.frame(axis).sign() * degrees();
        tag.putInt("Value", Math.abs(shown));
        tag.putInt("Row", shown < 0 ? 1 : 0);
        return true;
    }

    @Override
    public boolean readFromClipboard(HolderLookup.Provider provider, CompoundTag tag, Player player, Direction side,
                                     boolean simulate) {
        // A clipboard entry lacking either key is refused; a simulated paste only reports that it
        // would be accepted.
        if (!tag.contains("Value") || !tag.contains("Row"))
            return false;
        if (!simulate) {
            int row = tag.getInt("Row");
            // Continuing the example, Row 0 flips to row 1, so the paste stores −20° again,
            // matching what was copied.
            if (bearing.frame(axis).sign() < 0)
                row = 1 - row; // mirrored frame: the sign flips
            // setValueSettings still checks permissions and range, so an oversized pasted value is
            // dropped even though true is returned.
            setValueSettings(player, new ValueSettingsBehaviour.ValueSettings(row, tag.getInt("Value")), false);
        }
        return true;
    }

    /** Sets the rest angles of the joint at pos on a player's request. */
    static void apply(ServerPlayer player, BlockPos pos, List<Integer> angles) {
        TurretBearingEntity bearing = SyncPackets.joint(player, pos);
        // Only joints of the LegJoint type are changed; any other block entity is ignored.
        if (!(bearing instanceof LegJoint))
            return;
        List<BearingRestBehaviour> boxes = bearing instanceof LegBallEntity ball
                ? ball.restBoxes() : List.of(bearing.restAngle);
        // The angle list must have exactly one entry per box, in box order; a list of the wrong
        // size changes nothing.
        if (angles.size() != boxes.size())
            return;
        boolean changed = false;
        for (int i = 0; i < boxes.size(); i++) {
            BearingRestBehaviour box = boxes.get(i);
            int before = box.degrees();
            // angle clamps each request, so the before/after check compares clamped degrees, and
            // the sound plays once only if at least one box really moved.
            box.angle(angles.get(i));
            changed |= box.degrees() != before;
        }
        if (changed)
            boxes.get(0).playFeedbackSound(boxes.get(0));
    }

    private String key() {
        // These keys match the type names, so axis 0 saves under LegRest and the others under
        // LegRest2 and LegRest3.
        return axis == 0 ? "LegRest" : "LegRest" + (axis + 1);
    }

    @Override
    public BehaviourType<?> getType() {
        return axis == 1 ? SECOND : axis == 2 ? THIRD : REST;
    }

    @Override
    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        CompoundTag nested = new CompoundTag();
        super.write(nested, registries, clientPacket);
        tag.put(key(), nested);
    }

    @Override
    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // no saved rest angle: fall back to zero degrees
        if (!tag.contains(key())) {
            value = range();
            return;
        }
        // A saved value is forced back into 0..2·range; for example, 250 on a hinge becomes 180
        // (+90°).
        super.read(tag.getCompound(key()), registries, clientPacket);
        value = Math.clamp(value, 0, 2 * range());
    }

    @Override
    public ValueSettingsBoard createBoard(Player player, BlockHitResult hitResult) {
        // Only "+" and "−" rows exist, because a rest angle cannot be switched off.
        return new ValueSettingsBoard(label, range(), 15,
                List.of(Component.literal("+"), Component.literal("−")),
                new ValueSettingsFormatter(s -> Component.literal(
                        signed(s.row() == 0 ? s.value() : -s.value()))));
    }

    @Override
    public ValueSettingsBehaviour.ValueSettings getValueSettings() {
        // Uses the stored sign directly, without the frame flip that the display formatter and
        // clipboard apply.
        return new ValueSettingsBehaviour.ValueSettings(degrees() < 0 ? 1 : 0, Math.abs(degrees()));
    }

    @Override
    public void setValueSettings(Player player, ValueSettingsBehaviour.ValueSettings settings, boolean ctrlDown) {
        if (player.isSpectator() || !player.mayBuild())
            return;
        // Only rows 0 and 1 are valid here, and magnitudes above range() are rejected rather than
        // clamped.
        if (settings.row() < 0 || settings.row() > 1 || settings.value() < 0 || settings.value() > range())
            return;
        angle(settings.row() == 0 ? settings.value() : -settings.value());
        playFeedbackSound(this);
    }
}

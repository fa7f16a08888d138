/*
 * Stores one end of a bearing's angle limit, either the minimum or the maximum, as a scroll value
 * from 0 to 361. A value of 0 means the end is off, and any other value v stands for the angle v −
 * 181, clamped to ±90 on an AimHingeEntity and ±180 otherwise. Players edit it on a three-row
 * value board: the "+" and "−" rows carry the size and sign of the angle, and the third row
 * switches the end off. After each change, the callback checks this end against its partner on the
 * same bearing and snaps it to the partner if the two have crossed.
 */
package dev.vellator.roboleg;

import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBoard;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsFormatter;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

/** One end of the swept-range limiter on a turret bearing.
 *  Angles as bearing-relative degrees offset by 181, where 0 means off. */
public final class BearingLimitBehaviour extends ScrollValueBehaviour {

    /**
     * Two distinct type keys let one block entity carry a minimum and a maximum at once; getType
     * picks between them using the maximum flag.
     */
    private static final BehaviourType<BearingLimitBehaviour> MIN = new BehaviourType<>("AimMinimum");
    private static final BehaviourType<BearingLimitBehaviour> MAX = new BehaviourType<>("AimMaximum");

    private final TurretBearingEntity bearing;
    private final boolean maximum;

    BearingLimitBehaviour(TurretBearingEntity bearing, boolean maximum) {
        super(Component.translatable(maximum ? "gui.roboleg.aim_max" : "gui.roboleg.aim_min"), bearing,
                new AimingControlBox(maximum ? AimingControlBox.Control.MAXIMUM : AimingControlBox.Control.MINIMUM));
        this.bearing = bearing;
        this.maximum = maximum;
        onlyActiveWhen(() -> false);
        // 0 is the off state, and 1..361 maps to −180..+180 after subtracting 181; on a hinge,
        // angle only ever produces 91..271.
        between(0, 361);
        // For example, a value of 271 shows "+90°", 181 shows "0°", and 0 shows the translated off
        // text.
        withFormatter(v -> v == 0
                ? Component.translatable("gui.roboleg.limit_off").getString()
                : signed(Math.clamp(v - 181, -range(), range())));
        withCallback(v -> {
            // crossed limits are not allowed, so this end snaps to the other one
            BearingLimitBehaviour other = maximum ? bearing.minAngle : bearing.maxAngle;
            // Off ends and a missing partner are skipped; for example, a maximum set to −30° while
            // the minimum sits at +10° is given the minimum's stored value, so both read +10°, and
            // a repeated callback then finds them equal and changes nothing.
            if (v != 0 && other != null && other.enabled()
                    && (maximum ? degrees() < other.degrees() : degrees() > other.degrees()))
                setValue(other.getValue());
        });
    }

    /**
     * The hinge allows half the swing of other bearings; every clamp in this class goes through
     * this range.
     */
    private int range() {
        return bearing instanceof AimHingeEntity ? 90 : 180;
    }

    public boolean enabled() {
        return getValue() != 0;
    }

    /**
     * For an end that is off (value 0) this clamps to −range(), so the result only means something
     * while enabled() is true.
     */
    public int degrees() {
        return Math.clamp(getValue() - 181, -range(), range());
    }

    /** Set the limit angle, switching the end on. */
    public void angle(int degrees) {
        // Adding 181 to a clamped angle can never give 0, so setting an angle always switches the
        // end on; for example, angle(-200) on a hinge stores 91.
        setValue(Math.clamp(degrees, -range(), range()) + 181);
    }

    private static String signed(int v) {
        return (v > 0 ? "+" : "") + v + "°";
    }

    @Override
    public int netId() {
        // The ids 1 and 2 keep the two ends of one bearing apart.
        return maximum ? 2 : 1;
    }

    @Override
    public BehaviourType<?> getType() {
        return maximum ? MAX : MIN;
    }

    @Override
    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        CompoundTag nested = new CompoundTag();
        super.write(nested, registries, clientPacket);
        // The superclass's keys are nested under AimMax or AimMin, so two ends writing identical
        // keys into one tag do not overwrite each other.
        tag.put(maximum ? "AimMax" : "AimMin", nested);
    }

    @Override
    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // A saved value that is out of range for the current mount is pulled back to its edge; for
        // example, 300 on a hinge becomes 271 (+90°), while 0 stays off.
        super.read(tag.getCompound(maximum ? "AimMax" : "AimMin"), registries, clientPacket);
        // keep a saved end within the mount's range
        value = value == 0 ? 0 : Math.clamp(value, 181 - range(), 181 + range());
    }

    @Override
    public ValueSettingsBoard createBoard(Player player, BlockHitResult hitResult) {
        // Row 0 is positive, row 1 is negative, and row 2 switches the end off; the magnitude runs
        // up to range().
        return new ValueSettingsBoard(label, range(), 15,
                List.of(Component.literal("+"), Component.literal("−"),
                        Component.translatable("gui.roboleg.limit_off")),
                new ValueSettingsFormatter(s -> s.row() == 2
                        ? Component.translatable("gui.roboleg.limit_off")
                        : Component.literal(signed(s.row() == 0 ? s.value() : -s.value()))));
    }

    @Override
    public ValueSettingsBehaviour.ValueSettings getValueSettings() {
        // For example, −45° maps to row 1 with value 45, and an end that is off maps to row 2 with
        // value 0.
        return enabled()
                ? new ValueSettingsBehaviour.ValueSettings(degrees() < 0 ? 1 : 0, Math.abs(degrees()))
                : new ValueSettingsBehaviour.ValueSettings(2, 0);
    }

    @Override
    public void setValueSettings(Player player, ValueSettingsBehaviour.ValueSettings settings, boolean ctrlDown) {
        if (player.isSpectator() || !player.mayBuild())
            return;
        // Rows or magnitudes outside the board are rejected without any change rather than
        // clamped.
        if (settings.row() < 0 || settings.row() > 2 || settings.value() < 0 || settings.value() > range())
            return;
        if (settings.row() == 2)
            setValue(0);
        else
            angle(settings.row() == 0 ? settings.value() : -settings.value());
        // Plays only after a change has been accepted; the early returns above stay silent.
        playFeedbackSound(this);
    }
}

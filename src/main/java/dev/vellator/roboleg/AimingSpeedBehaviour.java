/*
 * A scroll-value setting that stores an index, not an RPM, into a five-entry speed table; `rpm`
 * turns the stored index into the speed. The value is shown on the SPEED side of the aiming
 * control box. It is saved inside its own child tag and clamped back into range when loaded. A
 * one-row board lets players pick indices 0 to 4.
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

public final class AimingSpeedBehaviour extends ScrollValueBehaviour {
    private static final BehaviourType<AimingSpeedBehaviour> TYPE = new BehaviourType<>("AimingSpeed");
    /**
     * Indices 0 to 4 map to these speeds; the stored value is always an index into this table.
     */
    private static final int[] RPM = {8, 16, 32, 64, 96};

    static int count() { return RPM.length; }
    /**
     * Out-of-range indices clamp to the nearest end, so -1 gives 8 and 9 gives 96.
     */
    static int rpm(int index) { return RPM[Math.clamp(index, 0, RPM.length - 1)]; }

    AimingSpeedBehaviour(TurretBearingEntity bearing) {
        super(Component.translatable("gui.roboleg.aiming_speed"), bearing,
            new AimingControlBox(AimingControlBox.Control.SPEED));
        // The condition never holds, so the behaviour's own active check stays off.
        onlyActiveWhen(() -> false);
        between(0, RPM.length - 1);
        // The default index 2 selects 32 RPM.
        this.value = 2;
        withFormatter(value -> rpm(value) + " RPM");
    }

    public int rpm() { return rpm(getValue()); }
    @Override public int netId() { return 3; }
    @Override public BehaviourType<?> getType() { return TYPE; }
    /**
     * The superclass's fields go into a child tag named "AimingSpeed", and `read` looks for that
     * same child.
     */
    @Override public void write(CompoundTag nbt, HolderLookup.Provider provider, boolean clientPacket) {
        var child = new CompoundTag();
        super.write(child, provider, clientPacket);
        nbt.put("AimingSpeed", child);
    }

    @Override public void read(CompoundTag nbt, HolderLookup.Provider provider, boolean clientPacket) {
        if (nbt.contains("AimingSpeed")) {
            super.read(nbt.getCompound("AimingSpeed"), provider, clientPacket);
            // A stored index outside 0..4 is clamped; a missing tag resets the value to index 2
            // (32 RPM).
            value = Math.clamp(value, 0, RPM.length - 1);
        } else value = 2;
    }

    @Override public ValueSettingsBoard createBoard(Player player, BlockHitResult hit) {
        // The board's maximum is 4 with one row, matching the five table entries.
        return new ValueSettingsBoard(label, 4, 1, List.of(Component.literal("RPM")),
            new ValueSettingsFormatter(settings -> Component.literal(rpm(settings.value()) + " RPM")));
    }

    @Override public void setValueSettings(Player player, ValueSettingsBehaviour.ValueSettings settings, boolean recipe) {
        // Spectators, players who may not build, and rows other than 0 are ignored without a
        // sound.
        if (player.isSpectator() || !player.mayBuild() || settings.row() != 0) return;
        if (settings.value() < 0 || settings.value() > 4) return;
        setValue(settings.value());
        playFeedbackSound(this);
    }
}

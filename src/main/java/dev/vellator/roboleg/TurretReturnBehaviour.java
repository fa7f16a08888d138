package dev.vellator.roboleg;

import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.INamedIconOptions;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollOptionBehaviour;
import com.simibubi.create.foundation.gui.AllIcons;

import net.minecraft.network.chat.Component;

/**
 * Idle option of a turret bearing: keep the current heading or return.
 * The behaviour is never active, so the option is not shown.
 */
public final class TurretReturnBehaviour extends ScrollOptionBehaviour<TurretReturnBehaviour.Mode> {

    public enum Mode implements INamedIconOptions {
        KEEP,
        RETURN;

        @Override
        public AllIcons getIcon() {
            // KEEP shows an unlocked icon and RETURN shows a refresh icon.
            return this == KEEP ? AllIcons.I_CONFIG_UNLOCKED : AllIcons.I_REFRESH;
        }

        @Override
        public String getTranslationKey() {
            return this == KEEP ? "gui.roboleg.turret.keep" : "gui.roboleg.turret.return";
        }
    }

    public TurretReturnBehaviour(TurretBearingEntity bearing) {
        super(Mode.class, Component.translatable("gui.roboleg.turret.idle"), bearing,
                new AimingControlBox(AimingControlBox.Control.RETURN));
        // The predicate always returns false, so the option never becomes active or visible,
        // although the behaviour still exists on the bearing.
        onlyActiveWhen(() -> false);
    }
}

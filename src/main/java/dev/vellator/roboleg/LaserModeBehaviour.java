/*
 * Adds a two-option scroll setting to a laser drill, reached from the drill's side faces. Each
 * change marks the drill changed and sends its data, so the choice is saved and reaches clients.
 * Mode gives each option its icon and label, and Box places the value box.
 */
package dev.vellator.roboleg;

import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.INamedIconOptions;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollOptionBehaviour;
import com.simibubi.create.foundation.gui.AllIcons;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class LaserModeBehaviour extends ScrollOptionBehaviour<LaserModeBehaviour.Mode> {

    LaserModeBehaviour(final LaserDrillEntity drill) {
        super(Mode.class, Component.translatable("gui.roboleg.laser.mode"), drill, new Box());
        withCallback(ignored -> {
            drill.setChanged();
            drill.sendData();
        });
    }

    public enum Mode implements INamedIconOptions {
        SINGLE, WIDE;

        @Override
        public AllIcons getIcon() {
            return this == WIDE ? AllIcons.I_3x3 : AllIcons.I_CONFIG_UNLOCKED;
        }

        @Override
        public String getTranslationKey() {
            return this == SINGLE ? "gui.roboleg.laser.single" : "gui.roboleg.laser.wide";
        }
    }

    private static class Box extends ValueBoxTransform.Sided {
        @Override
        protected Vec3 getSouthLocation() {
            // Sits 0.01 outside the south face, slightly above mid-height; the Sided base places
            // the box on each other active side from this point.
            return new Vec3(0.5, 0.55, 1.01);
        }

        @Override
        protected boolean isSideActive(final BlockState state, final Direction direction) {
            // Shows the box on the four faces whose axis differs from the drill's facing axis, so
            // never on its front or back. For example, a drill facing NORTH shows it on east,
            // west, up and down.
            return direction.getAxis() != state.getValue(LaserDrillBlock.FACING).getAxis();
        }
    }
}

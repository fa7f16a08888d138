/*
 * Adds a Create scroll option to the engine controller that picks FORWARD or REVERSE. The value
 * box appears only on the two faces along the block's AXIS. The chosen value is saved in its own
 * nested tag and read back from it.
 */
package dev.vellator.roboleg;

import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.INamedIconOptions;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollOptionBehaviour;
import com.simibubi.create.foundation.gui.AllIcons;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class EngineDirectionBehaviour extends ScrollOptionBehaviour<EngineDirectionBehaviour.Mode> {
    /**
     * The ordinal is the stored value, so REVERSE (1) is what makes the controller's directionSign
     * negative.
     */
    public enum Mode implements INamedIconOptions {
        FORWARD,
        REVERSE;

        @Override
        public AllIcons getIcon() {
            return this == FORWARD ? AllIcons.I_REFRESH : AllIcons.I_ROTATE_CCW;
        }

        @Override
        public String getTranslationKey() {
            return this == FORWARD ? "gui.roboleg.engine.forward" : "gui.roboleg.engine.reverse";
        }
    }

    EngineDirectionBehaviour(final EngineControllerEntity engine) {
        super(Mode.class, Component.translatable("gui.roboleg.engine.direction"), engine, new ValueBoxTransform.Sided() {
            @Override
            protected Vec3 getSouthLocation() {
                // Sets the box just inside the south face; the Sided transform places it on the
                // other faces from this point.
                return new Vec3(.5, .5, 31 / 32d);
            }

            @Override
            protected boolean isSideActive(final BlockState state, final Direction direction) {
                // Limits the box to the two faces whose axis matches the block's AXIS property.
                return direction.getAxis() == state.getValue(EngineFrame.AXIS);
            }
        });
    }

    @Override
    public void write(final CompoundTag nbt, final HolderLookup.Provider provider, final boolean client) {
        // Nesting under EngineDirection keeps the behaviour's keys apart from the controller's own
        // keys in the same tag.
        final CompoundTag data = new CompoundTag();
        super.write(data, provider, client);
        nbt.put("EngineDirection", data);
    }

    @Override
    public void read(final CompoundTag nbt, final HolderLookup.Provider provider, final boolean client) {
        // A tag without the key resets the value to 0, which is FORWARD.
        if (nbt.contains("EngineDirection")) super.read(nbt.getCompound("EngineDirection"), provider, client);
        else value = 0;
    }
}

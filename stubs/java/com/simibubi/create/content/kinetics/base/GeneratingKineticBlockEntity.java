// Stand-in for Create's GeneratingKineticBlockEntity: a kinetic source whose generated speed spreads to its network.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.foundation.utility.CreateLang;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class GeneratingKineticBlockEntity extends KineticBlockEntity {
    public GeneratingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public float getGeneratedSpeed() { return 0; }

    /** Sends the generated speed through the connected blocks again. */
    public void updateGeneratedRotation() {
        // This stub only reruns propagation from this position on the server, whereas Create's
        // version also reads the generated speed, applies it to this block entity and updates
        // network stress.
        if (level != null && !level.isClientSide) KineticNetwork.propagate(level, worldPosition);
    }

    /** Tells the network that this source's capacity per rpm changed. */
    public void notifyStressCapacityChange(float capacity) {
        KineticNetwork net = getOrCreateNetwork();
        if (net != null) net.updateCapacityFor(this, capacity);
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        boolean added = super.addToGoggleTooltip(tooltip, isPlayerSneaking);
        if (lastCapacityProvided == 0 || getGeneratedSpeed() == 0) return added;
        CreateLang.translate("gui.goggles.generator_stats").forGoggles(tooltip);
        CreateLang.translate("tooltip.capacityProvided").style(ChatFormatting.GRAY).forGoggles(tooltip);
        CreateLang.number(lastCapacityProvided * Math.abs(getGeneratedSpeed())).translate("generic.unit.stress")
                .style(ChatFormatting.AQUA).forGoggles(tooltip, 1);
        return true;
    }
}

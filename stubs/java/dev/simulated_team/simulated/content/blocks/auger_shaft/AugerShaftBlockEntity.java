// Stand-in for Simulated's auger shaft: a kinetic block entity with a transit slot and a queue of items.
package dev.simulated_team.simulated.content.blocks.auger_shaft;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.simulated_team.simulated.index.SimBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A kinetic block entity with a one-slot transit container and a nine-slot queue, each saved under
 * its own tag on write and reloaded on read after the superclass data.
 */
public class AugerShaftBlockEntity extends KineticBlockEntity {
    /** The item passing through the shaft. */
    public final SimpleContainer inventory = new SimpleContainer(1);
    /** Items waiting to be moved on. */
    public final SimpleContainer actorInventory = new SimpleContainer(9);

    public AugerShaftBlockEntity(BlockPos pos, BlockState state) {
        super(SimBlocks.AUGER_SHAFT.get().getBlockEntityType(), pos, state);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        CompoundTag transit = new CompoundTag(), queue = new CompoundTag();
        ContainerHelper.saveAllItems(transit, inventory.getItems(), registries);
        ContainerHelper.saveAllItems(queue, actorInventory.getItems(), registries);
        tag.put("Inventory", transit);
        tag.put("ActorInventory", queue);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        ContainerHelper.loadAllItems(tag.getCompound("Inventory"), inventory.getItems(), registries);
        ContainerHelper.loadAllItems(tag.getCompound("ActorInventory"), actorInventory.getItems(), registries);
    }
}

/*
 * Presents an auger shaft's two containers as one item handler, wrapping each in a
 * ContainerWrapper once at construction. Slot 0 routes to index 0 of the transit container and
 * later slots route to the actor container shifted down by one. Insertion into slot 0 hands the
 * stack back unchanged and isItemValid reports false for it. Reads, extraction and slot limits go
 * to whichever container owns the slot.
 */
package dev.vellator.roboleg;

import dev.simulated_team.simulated.content.blocks.auger_shaft.AugerShaftBlockEntity;
import dev.simulated_team.simulated.multiloader.inventory.neoforge.ContainerWrapper;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/** Slot 0 is the auger's transit slot (extract only); the remaining slots are its actor queue. */
final class AugerHoseInventory implements IItemHandler {

    private final IItemHandler transit;
    private final IItemHandler queue;

    AugerHoseInventory(final AugerShaftBlockEntity auger) {
        transit = new ContainerWrapper(auger.inventory);
        queue = new ContainerWrapper(auger.actorInventory);
    }

    private IItemHandler handler(final int slot) {
        return slot == 0 ? transit : queue;
    }

    private int index(final int slot) {
        // Slot 0 maps to transit index 0, and slot 3 maps to queue index 2.
        return slot == 0 ? 0 : slot - 1;
    }

    @Override
    public int getSlots() {
        // Only one transit slot is ever exposed, whatever the size of that container.
        return 1 + queue.getSlots();
    }

    @Override
    public ItemStack getStackInSlot(final int slot) {
        return handler(slot).getStackInSlot(index(slot));
    }

    @Override
    public ItemStack insertItem(final int slot, final ItemStack stack, final boolean simulate) {
        return slot == 0 ? stack : queue.insertItem(slot - 1, stack, simulate);
    }

    @Override
    public ItemStack extractItem(final int slot, final int amount, final boolean simulate) {
        return handler(slot).extractItem(index(slot), amount, simulate);
    }

    @Override
    public int getSlotLimit(final int slot) {
        return handler(slot).getSlotLimit(index(slot));
    }

    @Override
    public boolean isItemValid(final int slot, final ItemStack stack) {
        return slot != 0 && queue.isItemValid(slot - 1, stack);
    }
}

// Stand-in for NeoForge's ItemHandlerHelper: inserts a stack into an item handler, topping up matching stacks first.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public final class ItemHandlerHelper {
    /** Returns what did not fit. */
    public static ItemStack insertItemStacked(IItemHandler inventory, ItemStack stack, boolean simulate) {
        if (inventory == null || stack.isEmpty()) return stack;
        if (!stack.isStackable()) return insertItem(inventory, stack, simulate);
        for (int i = 0; i < inventory.getSlots() && !stack.isEmpty(); i++)
            if (ItemStack.isSameItemSameComponents(inventory.getStackInSlot(i), stack))
                stack = inventory.insertItem(i, stack, simulate);
        for (int i = 0; i < inventory.getSlots() && !stack.isEmpty(); i++)
            if (inventory.getStackInSlot(i).isEmpty()) stack = inventory.insertItem(i, stack, simulate);
        return stack;
    }

    private static ItemStack insertItem(IItemHandler inventory, ItemStack stack, boolean simulate) {
        for (int i = 0; i < inventory.getSlots() && !stack.isEmpty(); i++) stack = inventory.insertItem(i, stack, simulate);
        return stack;
    }

    private ItemHandlerHelper() {}
}

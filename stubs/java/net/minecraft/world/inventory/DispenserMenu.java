// Stand-in for Minecraft's DispenserMenu: a 3x3 container above the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class DispenserMenu extends AbstractContainerMenu {
    private final Container dispenser;

    public DispenserMenu(int containerId, Inventory inventory, Container container) {
        super(containerId);
        this.dispenser = container;
        container.startOpen(inventory.player);
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 3; column++)
                addSlot(new Slot(container, column + row * 3, 62 + column * 18, 17 + row * 18));
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
        for (int column = 0; column < 9; column++)
            addSlot(new Slot(inventory, column, 8 + column * 18, 142));
    }

    @Override
    public boolean stillValid(Player player) {
        return dispenser.stillValid(player);
    }

    /** Shift-click: container slots go to the inventory, inventory slots to the container. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        // Fills player slots from the first one here. Minecraft fills them from the last, so the
        // hotbar gets the stack first.
        boolean moved = index < 9 ? moveItemStackTo(stack, 9, 45) : moveItemStackTo(stack, 0, 9);
        if (!moved) return ItemStack.EMPTY;
        slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
        return before;
    }

    @Override
    public void removed(Player player) {
        dispenser.stopOpen(player);
    }
}

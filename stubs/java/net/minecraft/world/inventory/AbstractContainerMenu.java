// Stand-in for Minecraft's AbstractContainerMenu: the slots a player sees while a container is open.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public abstract boolean stillValid(Player player);

    public abstract ItemStack quickMoveStack(Player player, int index);

    /**
     * Empty in this stub. Minecraft hands the stack carried on the cursor back to the player here.
     */
    public void removed(Player player) {
    }

    /** Moves a stack into the slots from start (inclusive) to end (exclusive); true when any moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end) {
        // This stub takes no reverse-direction flag, unlike Minecraft's, so it always fills from
        // start upward.
        boolean moved = false;
        for (int i = start; i < end && !stack.isEmpty(); i++) {
            Slot slot = slots.get(i);
            ItemStack held = slot.getItem();
            if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack)) {
                int move = Math.min(stack.getCount(), slot.container.getMaxStackSize(held) - held.getCount());
                if (move > 0) {
                    held.grow(move);
                    stack.shrink(move);
                    slot.container.setChanged();
                    moved = true;
                }
            }
        }
        for (int i = start; i < end && !stack.isEmpty(); i++) {
            Slot slot = slots.get(i);
            if (!slot.hasItem() && slot.mayPlace(stack)) {
                slot.set(stack.split(slot.container.getMaxStackSize(stack)));
                moved = true;
            }
        }
        return moved;
    }
}

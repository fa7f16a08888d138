// Stand-in for Minecraft's SimpleContainer: a container whose slots are a plain list.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    public NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    public int getContainerSize() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < size ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack taken = ContainerHelper.removeItem(items, slot, amount);
        if (!taken.isEmpty()) setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = items.get(slot);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    /** Whether the whole stack would fit into the slots. */
    public boolean canAddItem(ItemStack stack) {
        // Adds up the free room in matching stacks and checks it against the whole count;
        // Minecraft's returns true as soon as it finds one empty slot or one matching stack that
        // is not full.
        int room = 0;
        for (ItemStack held : items) {
            if (held.isEmpty()) return true;
            if (ItemStack.isSameItemSameComponents(held, stack)) room += getMaxStackSize(held) - held.getCount();
            if (room >= stack.getCount()) return true;
        }
        return false;
    }

    /** Merges into matching stacks, then fills empty slots; returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack rest = stack.copy();
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            ItemStack held = items.get(i);
            if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, rest)) {
                int move = Math.min(rest.getCount(), getMaxStackSize(held) - held.getCount());
                if (move > 0) {
                    held.grow(move);
                    rest.shrink(move);
                }
            }
        }
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, rest.split(getMaxStackSize(rest)));
            }
        }
        if (rest.getCount() != stack.getCount()) setChanged();
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    /**
     * The body is empty here; Minecraft's SimpleContainer tells its registered listeners of each
     * change.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void clearContent() {
        items.clear();
        setChanged();
    }
}

// Stand-in for Minecraft's CreativeModeInventoryScreen: the creative picker showing the selected tab's items, nine a row, five rows at a time.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    private static CreativeModeTab selectedTab;
    private float scrollOffs;

    public CreativeModeInventoryScreen(Player player) {
        super(new ItemPickerMenu(player), Component.empty());
        player.containerMenu = menu;
        imageWidth = 195;
        imageHeight = 136;
    }

    /** Opening the screen shows the tab that was selected last. */
    @Override
    protected void init() {
        super.init();
        // No tab shows until selectTab is first called, while Minecraft opens on its default tab.
        if (selectedTab != null) selectTab(selectedTab);
    }

    /** Shows the tab's items from the top. */
    public void selectTab(CreativeModeTab tab) {
        selectedTab = tab;
        menu.items.clear();
        // Every tab is filled from its display items; Minecraft treats the inventory and search
        // tabs differently.
        menu.items.addAll(tab.getDisplayItems());
        scrollOffs = 0;
        menu.scrollTo(0);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int hidden = (menu.items.size() + 8) / 9 - 5;
        if (hidden <= 0) return false;
        scrollOffs = Math.max(0, Math.min(1, (float) (scrollOffs - scrollY / hidden)));
        menu.scrollTo(scrollOffs);
        return true;
    }

    public static class ItemPickerMenu extends AbstractContainerMenu {
        public final NonNullList<ItemStack> items = NonNullList.create();
        private final SimpleContainer visible = new SimpleContainer(45);

        public ItemPickerMenu(Player player) {
            super(0);
            // Only the 45 picker slots are added; Minecraft's picker menu also adds the player's
            // nine hotbar slots below them.
            for (int row = 0; row < 5; row++)
                for (int col = 0; col < 9; col++) addSlot(new Slot(visible, row * 9 + col, 9 + col * 18, 18 + row * 18));
        }

        protected int getRowIndexForScroll(float scroll) {
            return Math.max((int) (scroll * ((items.size() + 8) / 9 - 5) + 0.5), 0);
        }

        /** Fills the 45 visible slots from the rows that the scroll position shows. */
        public void scrollTo(float scroll) {
            int first = getRowIndexForScroll(scroll);
            for (int row = 0; row < 5; row++)
                for (int col = 0; col < 9; col++) {
                    int index = col + (row + first) * 9;
                    visible.setItem(col + row * 9, index < items.size() ? items.get(index) : ItemStack.EMPTY);
                }
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            return ItemStack.EMPTY;
        }
    }
}

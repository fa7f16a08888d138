package dev.vellator.roboleg;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Groups the creative tab Create-style, and puts a banner over each group. */
public final class CreativeSections {
    /**
     * name is used both in the banner sprite path and in the translation key.
     */
    public record Section(String name, List<Supplier<Item>> items) {
        /** The banner sprite of this section. */
        public ResourceLocation banner() {
            return ResourceLocation.fromNamespaceAndPath("roboleg", "section/" + name);
        }

        public String title() { return "itemGroup.roboleg.section." + name; }
    }

    /** Where a section starts, in rows of the grid, and which one it is. */
    public record Banner(int row, Section section) {}

    private static final int COLUMNS = 9;

    /** The sections in tab order. */
    static List<Section> sections() {
        return List.of(
                new Section("control", List.of(RoboLeg.SYNC_ITEM, RoboLeg.SYNC_B_ITEM, RoboLeg.SYNC_C_ITEM,
                        RoboLeg.ADVANCED_LEVER_ITEM, RoboLeg.ADVANCED_BUTTON_ITEM, RoboLeg.CAMERA_ITEM,
                        RoboLeg.ANALOG_REMOTE, RoboLeg.ADVANCED_LINK_ITEM, RoboLeg.SWITCHING_KEY)),
                new Section("movement", List.of(RoboLeg.HOVER_ITEM, RoboLeg.ORNITHOPTER_ITEM,
                        RoboLeg.ARTICULATED_LEG_ITEM, RoboLeg.COPYCAT_LEG_ITEM, RoboLeg.LEG_HIP_ITEM,
                        RoboLeg.LEG_HINGE_ITEM, RoboLeg.LEG_BEARING_ITEM, RoboLeg.LEG_BALL_ITEM,
                        RoboLeg.LEG_FOOT_ITEM)),
                new Section("modules", List.of(RoboLeg.ENGINE_CONTROLLER_ITEM, RoboLeg.ENGINE_MODULE_ITEM,
                        RoboLeg.INTAKE_COMPRESSOR_ITEM, RoboLeg.FLUID_HOSE_ITEM, RoboLeg.HOSE_ITEM)),
                new Section("tools", List.of(RoboLeg.TURRET_ITEM, RoboLeg.HINGE_ITEM, RoboLeg.LASER_ITEM,
                        RoboLeg.EXPANDING_LENS_ITEM, RoboLeg.RANGE_LENS_ITEM)));
    }

    private static List<Banner> banners = List.of();
    private static int scrolledRows;

    /** Rearranges the tab's content in place, grouping it by section with an empty row
     *  for each banner and padding so every section ends on a full row. Records where
     *  each section's banner goes. */
    public static void arrange(List<ItemStack> content) {
        List<ItemStack> all = new ArrayList<>();
        // Empty stacks are dropped, so padding from an earlier arrange is not carried over.
        for (ItemStack stack : content) if (!stack.isEmpty()) all.add(stack);
        List<ItemStack> out = new ArrayList<>();
        List<Banner> banners = new ArrayList<>();
        for (Section section : sections()) {
            Set<Item> ours = new HashSet<>();
            // Items are resolved through their suppliers on every call, so their registration must
            // already be done.
            for (Supplier<Item> item : section.items()) ours.add(item.get());
            List<ItemStack> mine = new ArrayList<>();
            Iterator<ItemStack> it = all.iterator();
            while (it.hasNext()) {
                ItemStack stack = it.next();
                // A stack goes to the first section listing its item and is removed, so later
                // sections and the leftovers never repeat it.
                if (ours.contains(stack.getItem())) {
                    mine.add(stack);
                    it.remove();
                }
            }
            // A section with no stacks gets neither a banner nor an empty row.
            if (mine.isEmpty()) continue;
            // out is always a whole number of rows here, so this is the index of the empty row
            // added next.
            banners.add(new Banner(out.size() / COLUMNS, section));
            fill(out, COLUMNS); // an empty row for the banner
            out.addAll(mine);
            // Pads to a full row. For example, 20 items leave 2 in the last row and get 7 empties;
            // an exact multiple of 9 gets none.
            fill(out, (COLUMNS - out.size() % COLUMNS) % COLUMNS);
        }
        out.addAll(all); // anything the sections above did not know about, left untouched
        content.clear();
        content.addAll(out);
        // Replaced with an immutable copy, so banners() never sees a half-built list.
        CreativeSections.banners = List.copyOf(banners);
    }

    private static void fill(List<ItemStack> out, int n) {
        for (int i = 0; i < n; i++) out.add(ItemStack.EMPTY);
    }

    /**
     * Scroll offset in grid rows; the banners are drawn relative to it.
     */
    public static void scrolled(int row) { scrolledRows = row; }
    static List<Banner> banners() { return banners; }
    static int scrolledRows() { return scrolledRows; }
}

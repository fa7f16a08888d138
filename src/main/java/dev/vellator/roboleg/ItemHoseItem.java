/*
 * Item form of the hose block. RoboLeg.HOSE is resolved when the item is constructed, and the item
 * uses default properties.
 */
package dev.vellator.roboleg;

import net.minecraft.world.item.BlockItem;

/**
 * Item that places the item hose, with default properties.
 */
final class ItemHoseItem extends BlockItem {
    ItemHoseItem() {
        super(RoboLeg.HOSE.get(), new Properties());
    }
}

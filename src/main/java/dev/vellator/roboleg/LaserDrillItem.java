/*
 * Block item that places the laser drill block with default item properties.
 */
package dev.vellator.roboleg;

import net.minecraft.world.item.BlockItem;

final class LaserDrillItem extends BlockItem {
    LaserDrillItem() {
        super(RoboLeg.LASER.get(), new Properties());
    }
}

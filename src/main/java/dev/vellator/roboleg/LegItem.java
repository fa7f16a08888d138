/*
 * BlockItem for the leg blocks. It adds nothing beyond the block and the properties it is given.
 */
package dev.vellator.roboleg;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;

/**
 * Item that places a leg block: the articulated leg, the copycat leg or the leg hip.
 */
public final class LegItem extends BlockItem {
    public LegItem(Block block, Properties properties) {
        super(block, properties);
    }
}

/*
 * A second block item for the same synchronizer block that places it straight into wheel form, or
 * into bottom form when built with true, and has its own translation key.
 */
package dev.vellator.roboleg;

import java.util.Map;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class SynchronizerVariantItem extends BlockItem {
    private final boolean bottom;

    /**
     * The no-argument form makes the wheel variant.
     */
    public SynchronizerVariantItem() { this(false); }

    public SynchronizerVariantItem(boolean bottom) {
        super(RoboLeg.SYNCHRONIZER.get(), new Item.Properties());
        this.bottom = bottom;
    }

    @Override
    protected BlockState getPlacementState(BlockPlaceContext context) {
        BlockState state = super.getPlacementState(context);
        // Exactly one flag ends up true; a null from the parent, where placement is refused, is
        // passed through.
        return state == null ? null : state.setValue(SynchronizerBlock.WHEEL, !bottom).setValue(SynchronizerBlock.BOTTOM, bottom);
    }

    @Override
    public String getDescriptionId() {
        return bottom ? "item.roboleg.analog_synchronizer_c" : "item.roboleg.analog_synchronizer_b";
    }

    // Left empty so the block stays mapped to its primary item.
    @Override public void registerBlocks(Map<Block, Item> blockToItem, Item item) {}
}

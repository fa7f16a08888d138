/*
 * Listens for block drops. When the broken block entity reports itself as a turret plate, each
 * swivel bearing item in its drops becomes the turret item with the same count. Any other block,
 * and any other drop, is left as it is.
 */
package dev.vellator.roboleg;

import dev.simulated_team.simulated.index.SimBlocks;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

/**
 * Swaps the stock swivel bearing drop of a broken turret plate for the turret item.
 */
@EventBusSubscriber(modid = "roboleg")
public final class TurretDrops {

    @SubscribeEvent
    public static void drops(BlockDropsEvent event) {
        if (!(event.getBlockEntity() instanceof TurretPlateAccess plate) || !plate.roboleg$isTurretPlate())
            return;

        for (ItemEntity drop : event.getDrops()) {
            // The stack is replaced in place, so a drop of 1 bearing becomes 1 turret item.
            if (drop.getItem().is(SimBlocks.SWIVEL_BEARING.get().asItem()))
                drop.setItem(new ItemStack(RoboLeg.TURRET_ITEM.get(), drop.getItem().getCount()));
        }
    }

    private TurretDrops() {}
}

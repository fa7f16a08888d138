package dev.vellator.roboleg;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Adds the block's name as a heading when no other lines were supplied. */
final class HoverTitle {
    private HoverTitle() {}

    static void add(List<Component> lines, BlockEntity entity) {
        if (lines.isEmpty()) {
            // Added only to an empty list, so lines the caller supplied are never preceded by a
            // heading. The four spaces indent the name.
            lines.add(Component.literal("    ").append(entity.getBlockState().getBlock().getName()));
        }
    }
}

// Stand-in for Minecraft's Containers: drops stacks into the world as item entities.
package net.minecraft.world;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Containers {
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        while (!stack.isEmpty()) {
            // Spawns every part at exactly x, y, z with no motion; Minecraft's spreads each part
            // randomly within the block and gives it a random push.
            ItemEntity entity = new ItemEntity(level, x, y, z, stack.split(10 + level.random.nextInt(21)));
            level.addFreshEntity(entity);
        }
    }
}

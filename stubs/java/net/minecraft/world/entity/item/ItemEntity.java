// Stand-in for Minecraft's ItemEntity: a dropped item stack that falls and despawns.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        moveTo(x, y, z, 0.0f, 0.0f);
        setItem(stack);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(level, x, y, z, stack);
        setDeltaMovement(dx, dy, dz);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        item = stack;
    }

    public void setPickUpDelay(int ticks) {
        pickupDelay = ticks;
    }

    /** Falls unless it has no gravity, lands on the first non-air block below, and despawns with age. */
    @Override
    public void tick() {
        if (item.isEmpty()) {
            discard();
            return;
        }
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
        Vec3 motion = getDeltaMovement();
        if (!isNoGravity()) motion = motion.add(0.0, -0.04, 0.0);
        double x = getX() + motion.x, y = getY() + motion.y, z = getZ() + motion.z;
        setOnGround(false);
        // Only the block at the new position can stop a fall here. Minecraft moves the item with
        // full collision, merges nearby stacks and lets players pick it up.
        if (motion.y < 0 && level() != null && !level().getBlockState(BlockPos.containing(x, y, z)).isAir()) {
            y = Math.floor(y) + 1.0;
            motion = new Vec3(motion.x * 0.6, 0.0, motion.z * 0.6);
            setOnGround(true);
        }
        setPos(x, y, z);
        setDeltaMovement(motion.scale(0.98));
        if (++age >= LIFETIME) discard();
    }
}

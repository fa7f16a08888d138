// Stand-in for Sable's helper: which sub-level holds a block entity, an entity or a position, and plot positions to world.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public class SableHelper {
    public SubLevel getContaining(Level level, BlockPos pos) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        return container == null || pos == null ? null : container.getContaining(pos);
    }

    public SubLevel getContaining(Level level, Vec3 pos) {
        return pos == null ? null : getContaining(level, BlockPos.containing(pos));
    }

    public SubLevel getContaining(BlockEntity blockEntity) {
        return blockEntity == null ? null : getContaining(blockEntity.getLevel(), blockEntity.getBlockPos());
    }

    public SubLevel getContaining(Entity entity) {
        return entity == null ? null : getContaining(entity.level(), entity.position());
    }

    /** A position in a plot, moved to where the sub-level's pose puts it; any other position as it is. */
    public Vec3 projectOutOfSubLevel(Level level, Vec3 pos) {
        SubLevel sub = getContaining(level, pos);
        return sub == null ? pos : sub.logicalPose().transformPosition(pos);
    }
}

// Stand-in for Catnip's VoxelShaper: one box turned to face each direction.
package net.createmod.catnip.math;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

public class VoxelShaper {
    private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);

    /** A box given in pixels for a block facing up; its height runs along the facing. */
    public static VoxelShaper forDirectional(double x1, double y1, double z1, double x2, double y2, double z2) {
        VoxelShaper shaper = new VoxelShaper();
        for (Direction d : Direction.values()) {
            shaper.shapes.put(d, switch (d) {
                case UP -> Block.box(x1, y1, z1, x2, y2, z2);
                case DOWN -> Block.box(x1, 16 - y2, z1, x2, 16 - y1, z2);
                case SOUTH -> Block.box(x1, z1, y1, x2, z2, y2);
                case NORTH -> Block.box(x1, z1, 16 - y2, x2, z2, 16 - y1);
                case EAST -> Block.box(y1, x1, z1, y2, x2, z2);
                case WEST -> Block.box(16 - y2, x1, z1, 16 - y1, x2, z2);
            });
        }
        return shaper;
    }

    public VoxelShape get(Direction direction) { return shapes.get(direction); }
}

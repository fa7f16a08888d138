/*
 * Precomputed outline shapes for the advanced controls, with one table for switches and one for
 * buttons, each holding 24 shapes. get() turns a block state's attach face, horizontal facing and
 * powered flag into an index and returns the matching entry. Callers such as AdvancedButtonBlock
 * only pass the state and which table they want. Coordinates are in sixteenths of a block, as
 * Block.box takes them.
 */
package dev.vellator.roboleg;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class AdvancedControlShapes {
    /**
     * Each switch shape is a 2-pixel base plate flush with the attached surface plus a 3-pixel
     * handle block. The two entries of each pair put the handle at opposite ends of the plate, so
     * its position shows the powered state.
     */
    private static final VoxelShape[] SWITCH = {
        Shapes.or(Block.box(3,0,2,13,2,14), Block.box(5,2,10,11,5,13)),
        Shapes.or(Block.box(3,0,2,13,2,14), Block.box(5,2,3,11,5,6)),
        Shapes.or(Block.box(2,0,3,14,2,13), Block.box(3,2,5,6,5,11)),
        Shapes.or(Block.box(2,0,3,14,2,13), Block.box(10,2,5,13,5,11)),
        Shapes.or(Block.box(3,0,2,13,2,14), Block.box(5,2,3,11,5,6)),
        Shapes.or(Block.box(3,0,2,13,2,14), Block.box(5,2,10,11,5,13)),
        Shapes.or(Block.box(2,0,3,14,2,13), Block.box(10,2,5,13,5,11)),
        Shapes.or(Block.box(2,0,3,14,2,13), Block.box(3,2,5,6,5,11)),
        Shapes.or(Block.box(3,2,14,13,14,16), Block.box(5,10,11,11,13,14)),
        Shapes.or(Block.box(3,2,14,13,14,16), Block.box(5,3,11,11,6,14)),
        Shapes.or(Block.box(0,2,3,2,14,13), Block.box(2,10,5,5,13,11)),
        Shapes.or(Block.box(0,2,3,2,14,13), Block.box(2,3,5,5,6,11)),
        Shapes.or(Block.box(3,2,0,13,14,2), Block.box(5,10,2,11,13,5)),
        Shapes.or(Block.box(3,2,0,13,14,2), Block.box(5,3,2,11,6,5)),
        Shapes.or(Block.box(14,2,3,16,14,13), Block.box(11,10,5,14,13,11)),
        Shapes.or(Block.box(14,2,3,16,14,13), Block.box(11,3,5,14,6,11)),
        Shapes.or(Block.box(3,14,2,13,16,14), Block.box(5,11,10,11,14,13)),
        Shapes.or(Block.box(3,14,2,13,16,14), Block.box(5,11,3,11,14,6)),
        Shapes.or(Block.box(2,14,3,14,16,13), Block.box(3,11,5,6,14,11)),
        Shapes.or(Block.box(2,14,3,14,16,13), Block.box(10,11,5,13,14,11)),
        Shapes.or(Block.box(3,14,2,13,16,14), Block.box(5,11,3,11,14,6)),
        Shapes.or(Block.box(3,14,2,13,16,14), Block.box(5,11,10,11,14,13)),
        Shapes.or(Block.box(2,14,3,14,16,13), Block.box(10,11,5,13,14,11)),
        Shapes.or(Block.box(2,14,3,14,16,13), Block.box(3,11,5,6,14,11))
    };
    /**
     * Each button shape is a base plate plus a cap. Unpowered, the cap stands 2 pixels proud of
     * the plate, for example y 2 to 4 on the floor. Powered, it sinks to 0.25 to 2.25 and barely
     * rises above the plate.
     */
    private static final VoxelShape[] BUTTON = {
        Shapes.or(Block.box(2,0,3,14,2,13), Block.box(4,2,5,12,4,11)),
        Shapes.or(Block.box(2,0,3,14,2,13), Block.box(4,0.25,5,12,2.25,11)),
        Shapes.or(Block.box(3,0,2,13,2,14), Block.box(5,2,4,11,4,12)),
        Shapes.or(Block.box(3,0,2,13,2,14), Block.box(5,0.25,4,11,2.25,12)),
        Shapes.or(Block.box(2,0,3,14,2,13), Block.box(4,2,5,12,4,11)),
        Shapes.or(Block.box(2,0,3,14,2,13), Block.box(4,0.25,5,12,2.25,11)),
        Shapes.or(Block.box(3,0,2,13,2,14), Block.box(5,2,4,11,4,12)),
        Shapes.or(Block.box(3,0,2,13,2,14), Block.box(5,0.25,4,11,2.25,12)),
        Shapes.or(Block.box(2,3,14,14,13,16), Block.box(4,5,12,12,11,14)),
        Shapes.or(Block.box(2,3,14,14,13,16), Block.box(4,5,13.75,12,11,15.75)),
        Shapes.or(Block.box(0,3,2,2,13,14), Block.box(2,5,4,4,11,12)),
        Shapes.or(Block.box(0,3,2,2,13,14), Block.box(0.25,5,4,2.25,11,12)),
        Shapes.or(Block.box(2,3,0,14,13,2), Block.box(4,5,2,12,11,4)),
        Shapes.or(Block.box(2,3,0,14,13,2), Block.box(4,5,0.25,12,11,2.25)),
        Shapes.or(Block.box(14,3,2,16,13,14), Block.box(12,5,4,14,11,12)),
        Shapes.or(Block.box(14,3,2,16,13,14), Block.box(13.75,5,4,15.75,11,12)),
        Shapes.or(Block.box(2,14,3,14,16,13), Block.box(4,12,5,12,14,11)),
        Shapes.or(Block.box(2,14,3,14,16,13), Block.box(4,13.75,5,12,15.75,11)),
        Shapes.or(Block.box(3,14,2,13,16,14), Block.box(5,12,4,11,14,12)),
        Shapes.or(Block.box(3,14,2,13,16,14), Block.box(5,13.75,4,11,15.75,12)),
        Shapes.or(Block.box(2,14,3,14,16,13), Block.box(4,12,5,12,14,11)),
        Shapes.or(Block.box(2,14,3,14,16,13), Block.box(4,13.75,5,12,15.75,11)),
        Shapes.or(Block.box(3,14,2,13,16,14), Block.box(5,12,4,11,14,12)),
        Shapes.or(Block.box(3,14,2,13,16,14), Block.box(5,13.75,4,11,15.75,12))
    };
    // Shapes are indexed by attach face (8 each), then horizontal facing (2 each), then powered state.
    static VoxelShape get(BlockState s, boolean button) {
        // The facing switch needs a default because Direction also has UP and DOWN. Those never
        // fit the table's four columns, so they throw rather than pick a wrong entry.
        int face = switch (s.getValue(BlockStateProperties.ATTACH_FACE)) { case FLOOR -> 0; case WALL -> 1; case CEILING -> 2; }, dir = switch (s.getValue(BlockStateProperties.HORIZONTAL_FACING)) { case NORTH -> 0; case EAST -> 1; case SOUTH -> 2; case WEST -> 3; default -> throw new IllegalArgumentException("Horizontal control facing required"); };
        // Example: a wall button facing south and pressed gives 1 * 8 + 2 * 2 + 1 = 13, the plate
        // at z 0 to 2 with the cap sunk to z 0.25 to 2.25. The highest index is 2 * 8 + 3 * 2 + 1
        // = 23, the last entry of either table.
        return (button ? BUTTON : SWITCH)[face * 8 + dir * 2 + (s.getValue(BlockStateProperties.POWERED) ? 1 : 0)];
    }
    private AdvancedControlShapes() {}
}

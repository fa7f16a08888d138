/*
 * A vanilla lever that also carries an AdvancedControlEntity. Create's IBE finds that entity by
 * its class and by the type registered in RoboLeg. The outline comes from the shared
 * AdvancedControlShapes table with the button flag clear. When the lever is swapped for another
 * block, the entity is removed first and then the lever's own removal runs.
 */
package dev.vellator.roboleg;

import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class AdvancedLeverBlock extends LeverBlock implements IBE<AdvancedControlEntity> {
    public AdvancedLeverBlock(BlockBehaviour.Properties p) { super(p); }

    /**
     * Uses the shared control table with the button flag clear, so the knob swaps ends when pulled.
     */
    @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return AdvancedControlShapes.get(s, false); }
    @Override public Class<AdvancedControlEntity> getBlockEntityClass() { return AdvancedControlEntity.class; }
    @Override public BlockEntityType<? extends AdvancedControlEntity> getBlockEntityType() { return RoboLeg.ADVANCED_CONTROL_ENTITY.get(); }

    @Override
    public void onRemove(BlockState s, Level l, BlockPos p, BlockState n, boolean m) {
        // Only a real block change drops the entity; POWERED toggles keep it.
        if (!s.is(n.getBlock())) l.removeBlockEntity(p);
        // Runs in every case, after any removal above, so the lever's usual removal handling still
        // takes place.
        super.onRemove(s, l, p, n, m);
    }
}

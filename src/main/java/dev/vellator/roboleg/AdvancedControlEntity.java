/*
 * Block entity for the advanced button: it attaches a ModuleLinkBehaviour and reports whether the
 * button is currently pressed.
 */
package dev.vellator.roboleg;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class AdvancedControlEntity extends SmartBlockEntity {
    public AdvancedControlEntity(BlockPos p, BlockState s) { super(RoboLeg.ADVANCED_CONTROL_ENTITY.get(), p, s); }
    @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) { behaviours.add(new ModuleLinkBehaviour(this)); }
    /**
     * Returns false once the entity is removed, whatever the state says; otherwise it mirrors the
     * block's POWERED property.
     */
    public boolean active() { return !isRemoved() && getBlockState().getValue(BlockStateProperties.POWERED); }
}

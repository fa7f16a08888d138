// Stand-in for Create's creative motor: turns at the speed its value box sets (16 rpm at first), with capacity to spare.
package com.simibubi.create.content.kinetics.motor;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

public class CreativeMotorBlockEntity extends GeneratingKineticBlockEntity {
    /** Stress capacity per rpm; a creative source never runs short. */
    public static final float CAPACITY = 16384;

    public ScrollValueBehaviour generatedSpeed;

    public CreativeMotorBlockEntity(BlockPos pos, BlockState state) {
        super(AllBlocks.CREATIVE_MOTOR.get().getBlockEntityType(), pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        // The range is fixed at ±256 here, while Create reads the limit from its server config.
        generatedSpeed = new ScrollValueBehaviour(Component.translatable("create.kinetics.creative_motor.rotation_speed"), this, null)
                .between(-256, 256).withCallback(v -> updateGeneratedRotation());
        generatedSpeed.value = 16;
        behaviours.add(generatedSpeed);
    }

    @Override
    public float getGeneratedSpeed() {
        // Returns the raw value, while Create also flips its sign by FACING.
        return generatedSpeed.getValue();
    }

    @Override
    public float calculateAddedStressCapacity() {
        return lastCapacityProvided = CAPACITY;
    }
}

// Stand-in for Aeronautics' propeller contraption entity: the sails a propeller bearing turns.
package dev.eriksonn.aeronautics.content.blocks.propeller.bearing.contraption;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;

import dev.eriksonn.aeronautics.content.blocks.propeller.bearing.propeller_bearing.PropellerBearingBlockEntity;
import dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PropellerBearingContraptionEntity extends ControlledContraptionEntity {
    public static final EntityType<PropellerBearingContraptionEntity> TYPE =
            new EntityType<>(PropellerBearingContraptionEntity::new, 1, 1);

    public PropellerBearingContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public Vec3 applyRotation(Vec3 localPos, float partialTicks) {
        return super.applyRotation(localPos, partialTicks);
    }

    @Override
    public Vec3 reverseRotation(Vec3 localPos, float partialTicks) {
        return super.reverseRotation(localPos, partialTicks);
    }

    @Override
    public void applyLocalTransforms(PoseStack matrixStack, float partialTicks) {
        super.applyLocalTransforms(matrixStack, partialTicks);
    }

    /** The lifting blocks of the contraption, with their normals turned as the contraption now stands. */
    public Map<BlockPos, BlockSubLevelLiftProvider.LiftProviderContext> sable$liftProviders() {
        Map<BlockPos, BlockSubLevelLiftProvider.LiftProviderContext> providers = new HashMap<>();
        Contraption contraption = getContraption();
        if (contraption == null) return providers;
        // A running bearing turns its sails into thrust itself, so its spinning sails are no plain lifting blocks.
        if (getController() instanceof PropellerBearingBlockEntity bearing && bearing.isRunning()) return providers;
        for (var block : contraption.getBlocks().values())
            if (block.state().getBlock() instanceof BlockSubLevelLiftProvider provider)
                providers.put(block.pos(), new BlockSubLevelLiftProvider.LiftProviderContext(block.pos(), block.state(),
                        applyRotation(Vec3.atLowerCornerOf(provider.sable$getNormal(block.state()).getNormal()), 1)));
        return providers;
    }
}

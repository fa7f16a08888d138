// Stand-in for Minecraft's block entity data packet: the update tag a block entity sends to clients with a block update.
package net.minecraft.network.protocol.game;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * No block position is kept here, unlike Minecraft's packet, which carries getPos beside the type
 * and tag.
 */
public final class ClientboundBlockEntityDataPacket {
    private final BlockEntityType<?> type;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockEntityType<?> type, CompoundTag tag) {
        this.type = type;
        this.tag = tag;
    }

    /** The block entity's update tag; copied, as it would be by crossing the connection. */
    public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity) {
        return new ClientboundBlockEntityDataPacket(blockEntity.getType(),
                blockEntity.getUpdateTag(blockEntity.getLevel().registryAccess()).copy());
    }

    public BlockEntityType<?> getType() { return type; }

    public CompoundTag getTag() { return tag; }
}

// Stand-in for Create's ValueSettingsBehaviour: a behaviour whose value is edited on a value settings board.
package com.simibubi.create.foundation.blockEntity.behaviour;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

public interface ValueSettingsBehaviour {
    /** A board position: the row and the value in that row. */
    record ValueSettings(int row, int value) {}

    ValueSettingsBoard createBoard(Player player, BlockHitResult hitResult);

    ValueSettings getValueSettings();

    void setValueSettings(Player player, ValueSettings settings, boolean ctrlDown);

    default boolean acceptsValueSettings() { return true; }

    default void onShortInteract(Player player, InteractionHand hand, Direction side, BlockHitResult hitResult) {}

    default boolean writeToClipboard(HolderLookup.Provider registries, CompoundTag tag, Direction side) { return false; }

    default boolean readFromClipboard(HolderLookup.Provider registries, CompoundTag tag, Player player, Direction side, boolean simulate) {
        return false;
    }

    default void playFeedbackSound(BlockEntityBehaviour origin) {}
}

// Stand-in for Minecraft's BlockSetType: the material set of doors and buttons (sounds, who may press).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.world.level.block.SoundType;

public record BlockSetType(String name, boolean canOpenByHand, boolean canButtonBeActivatedByArrows, SoundType soundType) {
    public static final BlockSetType STONE = new BlockSetType("stone", true, false, SoundType.STONE);
    public static final BlockSetType OAK = new BlockSetType("oak", true, true, SoundType.WOOD);
}

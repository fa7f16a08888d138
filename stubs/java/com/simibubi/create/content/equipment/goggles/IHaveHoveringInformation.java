// Stand-in for Create's IHaveHoveringInformation: a block entity that fills the hover tooltip list.
package com.simibubi.create.content.equipment.goggles;

import java.util.List;

import net.minecraft.network.chat.Component;

public interface IHaveHoveringInformation {
    /** Adds lines shown while looking at the block; true when something was added. */
    default boolean addToTooltip(List<Component> tooltip, boolean isPlayerSneaking) { return false; }
}

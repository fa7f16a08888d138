// Stand-in for Create's IHaveGoggleInformation: a block entity that fills the goggle tooltip list.
package com.simibubi.create.content.equipment.goggles;

import java.util.List;

import net.minecraft.network.chat.Component;

public interface IHaveGoggleInformation {
    /** Adds lines to the goggle overlay; true when something was added. */
    default boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) { return false; }
}

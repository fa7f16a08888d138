// Stand-in for Create's CasingBlock: a plain full casing block.
package com.simibubi.create.content.decoration.encasing;

import com.simibubi.create.content.equipment.wrench.IWrenchable;

import net.minecraft.world.level.block.Block;

public class CasingBlock extends Block implements IWrenchable {
    public CasingBlock(Properties properties) { super(properties); }
}

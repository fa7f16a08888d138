// Stand-in for Create's BlockStressValues: stress impact and capacity per rpm of each block (0 when none is set).
package com.simibubi.create.api.stress;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;

public final class BlockStressValues {
    private static final Map<Block, Double> IMPACTS = new HashMap<>();
    private static final Map<Block, Double> CAPACITIES = new HashMap<>();

    private BlockStressValues() {}

    public static double getImpact(Block block) { return IMPACTS.getOrDefault(block, 0.0); }

    public static double getCapacity(Block block) { return CAPACITIES.getOrDefault(block, 0.0); }

    public static void setImpact(Block block, double impact) { IMPACTS.put(block, impact); }

    public static void setCapacity(Block block, double capacity) { CAPACITIES.put(block, capacity); }
}

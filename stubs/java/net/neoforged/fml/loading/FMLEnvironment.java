// Stand-in for FML's FMLEnvironment: the distribution the launcher runs as.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** Set by the launcher before the mod loads. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}

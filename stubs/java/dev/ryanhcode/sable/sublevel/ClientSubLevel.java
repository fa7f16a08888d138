// Stand-in for Sable's client sub-level, drawn with its pose blended between the last two ticks.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.SubLevelPlot;

import java.util.UUID;

import net.minecraft.world.level.Level;

public class ClientSubLevel extends SubLevel {
    public ClientSubLevel(UUID id, Level level, SubLevelPlot plot) {
        super(id, level, plot);
    }

    public Pose3dc renderPose(float partialTick) {
        return new Pose3d().lerp(lastPose(), logicalPose(), partialTick);
    }
}

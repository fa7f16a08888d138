// Stand-in for Sable's sub-level: a body of blocks that live in a plot of the level, placed in the world by a pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.SubLevelPlot;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class SubLevel {
    private final UUID id;
    private final Level level;
    private final SubLevelPlot plot;
    private final Pose3d logicalPose = new Pose3d();
    private final Pose3d lastPose = new Pose3d();
    private boolean removed;

    protected SubLevel(UUID id, Level level, SubLevelPlot plot) {
        this.id = id;
        this.level = level;
        this.plot = plot;
    }

    public UUID getUniqueId() { return id; }

    public Level getLevel() { return level; }

    public SubLevelPlot getPlot() { return plot; }

    /** The pose of this tick: local (plot) coordinates to world. */
    public Pose3d logicalPose() { return logicalPose; }

    /** The pose of the previous tick. */
    public Pose3d lastPose() { return lastPose; }

    public boolean isRemoved() { return removed; }

    public void markRemoved() { removed = true; }

    @Override public String toString() { return getClass().getSimpleName() + "[" + id + "]"; }
}

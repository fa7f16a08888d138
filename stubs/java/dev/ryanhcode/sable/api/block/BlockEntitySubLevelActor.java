// Stand-in for Sable's interface of block entities that act on the sub-level holding them.
package dev.ryanhcode.sable.api.block;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

public interface BlockEntitySubLevelActor {
    /** Called on every physics step of the sub-level holding this block entity. */
    default void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
    }

    /** Sub-levels this one hangs from; null when it names none. */
    default Iterable<SubLevel> sable$getConnectionDependencies() {
        return null;
    }
}

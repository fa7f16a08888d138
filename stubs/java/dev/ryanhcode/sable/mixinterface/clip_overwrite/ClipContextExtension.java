// Stand-in for Sable's extension of a ray-cast context: which sub-levels the ray passes through.
package dev.ryanhcode.sable.mixinterface.clip_overwrite;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.function.Predicate;

public interface ClipContextExtension {
    void sable$setSubLevelIgnoring(Predicate<SubLevel> ignoring);

    Predicate<SubLevel> sable$getSubLevelIgnoring();
}

// Stand-in for Sable's registered force groups.
package dev.ryanhcode.sable.api.physics.force;

import java.util.function.Supplier;

public final class ForceGroups {
    private ForceGroups() {}

    private static final ForceGroup PROPULSION_GROUP = new ForceGroup("propulsion");
    public static final Supplier<ForceGroup> PROPULSION = () -> PROPULSION_GROUP;
}

// Stand-in for Catnip's PlacementHelpers: the registered placement helpers, looked up by the id register returns.
package net.createmod.catnip.placement;

import java.util.ArrayList;
import java.util.List;

public final class PlacementHelpers {
    private static final List<IPlacementHelper> HELPERS = new ArrayList<>();

    private PlacementHelpers() {}

    public static synchronized int register(IPlacementHelper helper) {
        HELPERS.add(helper);
        return HELPERS.size() - 1;
    }

    public static IPlacementHelper get(int id) { return HELPERS.get(id); }
}

// Stand-in for FML's ModList: the mods the launcher loaded, by id (null before loading starts).
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class ModList {
    private static ModList instance;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() { return instance; }

    /** Called by the launcher when loading begins; ids of mods present without a container are kept too. */
    public static ModList setup(Iterable<String> presentIds) {
        instance = new ModList();
        for (String id : presentIds) instance.mods.put(id, null);
        return instance;
    }

    public void add(ModContainer container) { mods.put(container.getModId(), container); }

    public boolean isLoaded(String modId) { return mods.containsKey(modId); }

    /**
     * Empty for hosted ids, which isLoaded reports; in FML each loaded mod has a container.
     */
    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }
}

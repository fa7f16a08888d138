// Stand-in for Minecraft's ReloadableResourceManager: reads <assets|data>/<namespace>/<path> from the class path.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

public class ReloadableResourceManager implements ResourceManager {
    private final PackType type;
    /** Every location that was asked for and found, for tests to read. */
    public final Set<ResourceLocation> found = ConcurrentHashMap.newKeySet();

    public ReloadableResourceManager(PackType type) {
        this.type = type;
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        // Looks only on the class path, under the pack type's folder; Minecraft's manager searches
        // the packs it was loaded with instead.
        String path = type.getDirectory() + "/" + location.getNamespace() + "/" + location.getPath();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL url = (loader != null ? loader : ReloadableResourceManager.class.getClassLoader()).getResource(path);
        if (url == null) return Optional.empty();
        found.add(location);
        return Optional.of(new Resource(url::openStream));
    }
}

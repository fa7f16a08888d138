// Stand-in for FML's ModConfig: one config file of a mod, its type and its spec.
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class ModConfig {
    /**
     * Only CLIENT and SERVER; FML's Type also has COMMON.
     */
    public enum Type { CLIENT, SERVER }

    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() { return type; }

    public ModConfigSpec getSpec() { return spec; }

    public String getModId() { return container.getModId(); }

    public String getFileName() { return fileName; }
}

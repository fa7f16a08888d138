// Stand-in for NeoForge's ConfigurationScreen: lists the values of a mod's configs that its filter lets through.
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ConfigurationScreen extends Screen {
    /** One shown value: its config, the value and its label (the translation key's text, else its key). */
    public record Entry(ModConfig config, ModConfigSpec.ConfigValue<?> value, Component label) {}

    /** Decides per value key what is shown: the entry as given, another, or null to hide it. */
    @FunctionalInterface
    public interface Filter {
        Entry filterEntry(ModContainer mod, String key, Entry entry);
    }

    private final ModContainer mod;
    private final Screen parent;
    private final Filter filter;

    public ConfigurationScreen(ModContainer mod, Screen parent, Filter filter) {
        super(Component.literal(mod.getModId()));
        this.mod = mod;
        this.parent = parent;
        this.filter = filter;
    }

    public List<Entry> entries() {
        List<Entry> entries = new ArrayList<>();
        for (ModConfig config : mod.getConfigs())
            for (ModConfigSpec.ConfigValue<?> value : config.getSpec().getValues()) {
                // Values of nested sections appear here in one flat list under their last path
                // element; NeoForge gives each section its own screen.
                String key = value.getPath().get(value.getPath().size() - 1);
                String translation = config.getSpec().getTranslation(value.getPath());
                Entry entry = new Entry(config, value, translation != null ? Component.translatable(translation) : Component.literal(key));
                entry = filter.filterEntry(mod, key, entry);
                if (entry != null) entries.add(entry);
            }
        return entries;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}

// Stand-in for Minecraft's NarrationElementOutput: collects what a widget narrates.
package net.minecraft.client.gui.narration;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

public class NarrationElementOutput {
    public final Map<NarratedElementType, Component> entries = new LinkedHashMap<>();

    public void add(NarratedElementType type, Component text) {
        entries.put(type, text);
    }
}

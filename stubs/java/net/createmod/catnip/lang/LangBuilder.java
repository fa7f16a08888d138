// Stand-in for Catnip's LangBuilder: appends text and translations under a namespace, then adds the line to a tooltip.
package net.createmod.catnip.lang;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class LangBuilder {
    private final String namespace;
    private MutableComponent component;

    public LangBuilder(String namespace) { this.namespace = namespace; }

    public static String format(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.2f", value);
    }

    public LangBuilder translate(String key, Object... args) { return add(Component.translatable(namespace + "." + key, args)); }

    public LangBuilder text(String text) { return add(Component.literal(text)); }

    public LangBuilder space() { return text(" "); }

    public LangBuilder add(LangBuilder other) { return add(other.component()); }

    public LangBuilder add(Component other) {
        if (component == null) component = Component.empty();
        component.append(other);
        return this;
    }

    public LangBuilder style(ChatFormatting format) {
        // With nothing appended yet, style does nothing here and component() gives an empty text,
        // where Catnip's builder throws an IllegalStateException in both cases.
        if (component != null) component = component.withStyle(format);
        return this;
    }

    public MutableComponent component() { return component == null ? Component.empty() : component; }

    public void forGoggles(List<? super MutableComponent> tooltip) { forGoggles(tooltip, 0); }

    /** Adds the line indented like a goggle overlay entry, two more spaces per indent level. */
    public void forGoggles(List<? super MutableComponent> tooltip, int indents) {
        tooltip.add(Component.literal("    " + "  ".repeat(indents)).append(component()));
    }
}

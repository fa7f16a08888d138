// Stand-in for Minecraft's Component: chat text, literal or translated, with its formats.
package net.minecraft.network.chat;

/**
 * Minecraft's Component also has getStyle, getSiblings and getContents, absent here.
 */
public interface Component {
    /** The text as the player reads it, translations and arguments filled in. */
    String getString();

    MutableComponent copy();

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    static MutableComponent translatable(String key) { return new MutableComponent(null, key, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }

    static MutableComponent empty() { return literal(""); }
}

// Stand-in for Minecraft's FormattedCharSequence: one laid-out line of text, ready to draw.
package net.minecraft.util;

public interface FormattedCharSequence {
    /** The characters of the line. */
    String text();

    static FormattedCharSequence forward(String text) { return () -> text; }
}

// Stand-in for Minecraft's ChatFormatting: the text colours the code uses.
package net.minecraft;

/**
 * Only seven constants, without Minecraft's colour codes or formatting styles.
 */
public enum ChatFormatting {
    DARK_GRAY, GRAY, GREEN, AQUA, RED, GOLD, WHITE
}

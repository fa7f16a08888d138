// Stand-in for Ponder's PonderPalette: the colour names of scene outlines and lines.
package net.createmod.ponder.api;

public enum PonderPalette {
    GREEN, FAST, INPUT, OUTPUT
}

// Stand-in for Create's AllIcons: named GUI icons (no art is drawn).
package com.simibubi.create.foundation.gui;

/**
 * Holds only a name; Create's icons are cells of a texture sheet that it draws.
 */
public class AllIcons {
    public static final AllIcons I_CONFIG_UNLOCKED = new AllIcons("config_unlocked");
    public static final AllIcons I_REFRESH = new AllIcons("refresh");
    public static final AllIcons I_ROTATE_CCW = new AllIcons("rotate_ccw");
    public static final AllIcons I_3x3 = new AllIcons("3x3");

    private final String name;

    public AllIcons(String name) { this.name = name; }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}

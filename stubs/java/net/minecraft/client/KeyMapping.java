// Stand-in for Minecraft's KeyMapping: a named key whose held state and clicks a test can set.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    /** Every mapping made, in order. */
    public static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final String category;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = type.getOrCreate(keyCode);
        ALL.add(this);
    }

    /** A key press: each mapping on that key counts one click and is held. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : ALL)
            if (mapping.key.equals(key)) {
                mapping.clickCount++;
                // Also holds the key down, where Minecraft's click only counts; a test releases it
                // with setDown(false).
                mapping.isDown = true;
            }
    }

    /** A key release or press without a click. */
    public InputConstants.Key getKey() {
        return key;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}

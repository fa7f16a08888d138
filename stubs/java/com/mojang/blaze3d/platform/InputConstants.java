// Stand-in for Mojang's InputConstants: GLFW key codes, keys a test holds down, and key names.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final int KEY_RETURN = GLFW.GLFW_KEY_ENTER;
    public static final int KEY_NUMPADENTER = GLFW.GLFW_KEY_KP_ENTER;
    public static final int KEY_ESCAPE = GLFW.GLFW_KEY_ESCAPE;

    /** Keys held down, which a test sets. */
    public static final Set<Integer> HELD = new HashSet<>();

    private InputConstants() {
    }

    /**
     * The window argument is ignored, and the answer comes only from HELD, unlike Minecraft, which
     * asks GLFW whether the key is pressed in that window.
     */
    public static boolean isKeyDown(long window, int key) {
        return HELD.contains(key);
    }

    public enum Type {
        KEYSYM, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public Component getDisplayName() {
            if (type == Type.MOUSE) return Component.translatable("key.mouse." + (value + 1));
            if (value >= 32 && value < 127) return Component.literal(String.valueOf((char) value));
            return Component.translatable("key.keyboard." + value);
        }
    }
}

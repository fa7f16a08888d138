// Stand-in for Minecraft's GuiSpriteScaling: how a GUI sprite is stretched, tiled or nine-sliced.
package net.minecraft.client.resources.metadata.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public sealed interface GuiSpriteScaling {
    GuiSpriteScaling DEFAULT = new Stretch();

    /** Reads the "scaling" object of a sprite's gui metadata. */
    static GuiSpriteScaling parse(JsonObject json) {
        // Read straight from Gson rather than by the game's codec, so an unknown type throws
        // IllegalArgumentException and a missing key NullPointerException, where the game reports
        // a decode error.
        return switch (json.get("type").getAsString()) {
            case "stretch" -> DEFAULT;
            case "tile" -> new Tile(json.get("width").getAsInt(), json.get("height").getAsInt());
            case "nine_slice" -> new NineSlice(json.get("width").getAsInt(), json.get("height").getAsInt(), NineSlice.Border.parse(json.get("border")));
            default -> throw new IllegalArgumentException("Unknown GUI sprite scaling: " + json.get("type"));
        };
    }

    record Stretch() implements GuiSpriteScaling {
    }

    record Tile(int width, int height) implements GuiSpriteScaling {
    }

    record NineSlice(int width, int height, Border border) implements GuiSpriteScaling {
        public record Border(int left, int top, int right, int bottom) {
            static Border parse(JsonElement json) {
                if (json.isJsonPrimitive()) {
                    int all = json.getAsInt();
                    return new Border(all, all, all, all);
                }
                JsonObject o = json.getAsJsonObject();
                return new Border(o.get("left").getAsInt(), o.get("top").getAsInt(), o.get("right").getAsInt(), o.get("bottom").getAsInt());
            }
        }
    }
}

// Stand-in for Minecraft's GuiSpriteManager: GUI sprites and their scaling, read from assets on the class path.
package net.minecraft.client.gui;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.metadata.gui.GuiSpriteScaling;
import net.minecraft.resources.ResourceLocation;

public class GuiSpriteManager {
    private static final ResourceLocation LOCATION = ResourceLocation.withDefaultNamespace("textures/atlas/gui.png");
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();
    private final Map<TextureAtlasSprite, GuiSpriteScaling> scaling = new HashMap<>();

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return sprites.computeIfAbsent(name, n -> {
            // Every sprite spans the whole atlas, UV 0 to 1, whereas Minecraft stitches GUI
            // sprites into a shared atlas where each has its own region.
            TextureAtlasSprite sprite = new TextureAtlasSprite(LOCATION, n, 0, 1, 0, 1);
            scaling.put(sprite, readScaling(n));
            return sprite;
        });
    }

    public GuiSpriteScaling getSpriteScaling(TextureAtlasSprite sprite) {
        return scaling.getOrDefault(sprite, GuiSpriteScaling.DEFAULT);
    }

    /** The "gui.scaling" of the sprite's .png.mcmeta, or stretch when it has none. */
    private static GuiSpriteScaling readScaling(ResourceLocation name) {
        String path = "/assets/" + name.getNamespace() + "/textures/gui/sprites/" + name.getPath() + ".png.mcmeta";
        try (InputStream in = GuiSpriteManager.class.getResourceAsStream(path)) {
            if (in == null) return GuiSpriteScaling.DEFAULT;
            JsonObject meta = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!meta.has("gui") || !meta.getAsJsonObject("gui").has("scaling")) return GuiSpriteScaling.DEFAULT;
            return GuiSpriteScaling.parse(meta.getAsJsonObject("gui").getAsJsonObject("scaling"));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
    }
}

// Stand-in for Minecraft's ModelManager: the baked models by location. Models are not baked from JSON here
// (the renderer is not rebuilt), so a location nobody put a model at gives the missing model, as in the game.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public class ModelManager {
    /** Models by location; the launcher or a test puts baked models here. */
    public final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();
    private final BakedModel missing = new SimpleBakedModel(List.of(), Map.of(),
            new TextureAtlasSprite(TextureAtlas.LOCATION_BLOCKS, ResourceLocation.withDefaultNamespace("missingno"), 0, 1, 0, 1));

    public BakedModel getModel(ModelResourceLocation location) {
        return models.getOrDefault(location, missing);
    }

    public BakedModel getMissingModel() {
        return missing;
    }
}

// Stand-in for Minecraft's EntityModelSet: the baked entity model layers; the mod's renderers take none.
package net.minecraft.client.model.geom;

/**
 * Holds no model layers, unlike Minecraft's.
 */
public class EntityModelSet {
}

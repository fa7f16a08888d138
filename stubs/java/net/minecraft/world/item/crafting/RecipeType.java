// Stand-in for Minecraft's RecipeType: names a kind of recipe (smelting, ...).
package net.minecraft.world.item.crafting;

public interface RecipeType<T> {
    /**
     * Not put in any registry, unlike the game's recipe types.
     */
    RecipeType<Object> SMELTING = simple("smelting");

    static <T> RecipeType<T> simple(String name) {
        return new RecipeType<>() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}

// Stand-in for Ponder's PonderIndex: the plugins, the storyboards they register, and building a scene from one.
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.List;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.registration.PonderStoryBoard;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;

/**
 * build runs the storyboard into a fresh scene that only records. The schematic path is kept but
 * never read, whereas Ponder first loads that schematic into the scene's level.
 */
public final class PonderIndex {
    private static final List<PonderPlugin> PLUGINS = new ArrayList<>();
    private static final List<StoryBoardEntry> STORY_BOARDS = new ArrayList<>();

    private PonderIndex() {}

    /** One storyboard shown for a component, read from a schematic of the plugin's mod. */
    public record StoryBoardEntry(String modId, ResourceLocation component, String schematicPath, PonderStoryBoard storyBoard) {
        /** Runs the storyboard into a new scene. */
        public PonderScene build(HolderLookup.Provider registries) {
            PonderScene scene = new PonderScene(registries);
            storyBoard.program(new SceneBuilder(scene), new SceneBuildingUtil());
            return scene;
        }
    }

    public static void addPlugin(PonderPlugin plugin) { PLUGINS.add(plugin); }

    public static List<PonderPlugin> getPlugins() { return List.copyOf(PLUGINS); }

    /** Asks every plugin for its scenes, as Ponder does once items are registered. */
    public static void registerAll() {
        STORY_BOARDS.clear();
        for (PonderPlugin plugin : PLUGINS) plugin.registerScenes(new Helper(plugin.getModId()));
    }

    public static List<StoryBoardEntry> getStoryBoards() { return List.copyOf(STORY_BOARDS); }

    private record Helper(String modId) implements PonderSceneRegistrationHelper<ResourceLocation> {
        @Override
        public void addStoryBoard(ResourceLocation component, String schematicPath, PonderStoryBoard storyBoard) {
            STORY_BOARDS.add(new StoryBoardEntry(modId, component, schematicPath, storyBoard));
        }

        @Override
        public MultiSceneBuilder forComponents(ResourceLocation... components) {
            return new MultiSceneBuilder() {
                @Override
                public MultiSceneBuilder addStoryBoard(String schematicPath, PonderStoryBoard storyBoard) {
                    for (ResourceLocation component : components) Helper.this.addStoryBoard(component, schematicPath, storyBoard);
                    return this;
                }
            };
        }
    }
}

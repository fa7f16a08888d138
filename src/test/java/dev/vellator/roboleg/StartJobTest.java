/*
 * Tests the mod's startup against a booted game: registrations, client setup hooks and renderers,
 * the config screen and files, the creative tab layout, tooltips and Ponder scenes. Most tests
 * first call Game.boot(), and the ones that need a world use Game.level(), Game.area() and
 * Game.player(). Tests that change global state undo it afterwards. Configs points FMLPaths at a
 * temporary folder and restores the real folders after each test. CreativeTab clears the open
 * screen. The tooltip test removes the shift key it adds to InputConstants.HELD.
 */
package dev.vellator.roboleg;

import static org.junit.jupiter.api.Assertions.*;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.simibubi.create.AllBlocks;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import net.createmod.ponder.foundation.PonderIndex;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** Jobs 1-6: the start, registration, client setup, configs, the creative tab, tooltips and Ponder. */
class StartJobTest {
    /**
     * Keeps only entries whose id is in the RoboLeg.ID namespace, looked up through the key set,
     * so the list order is the registry's set order; callers compare it as a set wherever order
     * matters.
     */
    private static <T> List<T> ours(net.minecraft.core.Registry<T> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(RoboLeg.ID)).map(registry::get).toList();
    }

    @Nested
    class Registration {
        @Test
        void casingBlocksCopyTheRailwayCasing() {
            Game.boot();
            BlockState casing = AllBlocks.RAILWAY_CASING.get().defaultBlockState();
            // The twelve ids must all be registered, because a missing id would look up the block
            // registry's default entry and fail the comparisons against the casing.
            for (String id : List.of("engine_controller", "engine_module", "intake_compressor", "articulated_leg", "copycat_leg",
                    "leg_hip", "hover", "analog_synchronizer", "expanding_lens", "range_lens", "laser_drill", "leg_foot")) {
                Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(RoboLeg.ID, id));
                BlockState state = block.defaultBlockState();
                // The null level and BlockPos.ZERO only fill the parameters, since the hardness
                // compared is the value the state carries.
                assertEquals(casing.getDestroySpeed(null, BlockPos.ZERO), state.getDestroySpeed(null, BlockPos.ZERO), id);
                // Explosion resistance is read from the Block, not the state, on both sides.
                assertEquals(AllBlocks.RAILWAY_CASING.get().getExplosionResistance(), block.getExplosionResistance(), id);
                assertEquals(casing.getSoundType(), state.getSoundType(), id);
                assertEquals(casing.requiresCorrectToolForDrops(), state.requiresCorrectToolForDrops(), id);
            }
        }

        @Test
        void everyEntityBlockMakesABlockEntityItsTypeIsValidFor() {
            ServerLevel level = Game.level();
            BlockPos base = Game.area();
            Set<Object> types = new HashSet<>();
            int i = 0;
            for (Block block : ours(BuiltInRegistries.BLOCK)) {
                BlockState state = block.defaultBlockState();
                if (!state.hasBlockEntity()) continue;
                // Each block that has a block entity goes on a grid ten wide with 3 blocks between
                // spots, so neighbours never touch. i rises only for such blocks and is read
                // before the increment in both terms; the 13th such block (i = 12) lands at offset
                // (6, 0, 3).
                BlockPos pos = base.offset(3 * (i % 10), 0, 3 * (i++ / 10));
                // Flag 3 updates neighbours and sends the change to clients.
                level.setBlock(pos, state, 3);
                BlockEntity be = level.getBlockEntity(pos);
                assertNotNull(be, block.toString());
                assertTrue(be.getType().isValid(state), block + " is not valid for its block entity's type");
                types.add(be.getType());
            }
            // The created types must equal every type in the namespace, so no registered type
            // lacks a block that makes it.
            assertEquals(Set.copyOf(ours(BuiltInRegistries.BLOCK_ENTITY_TYPE)), types, "every type has a block it is made for");
        }

        @Test
        void tabListsEveryItemOnceInSectionOrder() {
            Game.boot();
            List<Item> shown = RoboLeg.PARTS_TAB.get().getDisplayItems().stream().map(ItemStack::getItem).toList();
            // The order must be exactly the sections' items flattened in turn, not just the same
            // items.
            assertEquals(CreativeSections.sections().stream().flatMap(s -> s.items().stream()).map(Supplier::get).toList(), shown);
            assertEquals(Set.copyOf(ours(BuiltInRegistries.ITEM)), Set.copyOf(shown));
            // A list longer than its own set means some item was listed twice.
            assertEquals(shown.size(), Set.copyOf(shown).size(), "no item twice");
        }
    }

    @Nested
    class ClientSetupJob {
        @Test
        void configScreenHidesTheUpgradeMarkers() {
            var mod = ModList.get().getModContainerById(RoboLeg.ID).orElseThrow();
            // The parent screen is null because only the entries are inspected, and the screen is
            // never opened.
            var screen = (ConfigurationScreen) mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow()
                    .createScreen(mod, null);
            // Entries are matched by the last element of their config path, which is the form in
            // which HIDDEN_KEYS names them.
            Set<String> shown = screen.entries().stream()
                    .map(e -> e.value().getPath().get(e.value().getPath().size() - 1)).collect(Collectors.toSet());
            assertEquals(5, LegConfig.HIDDEN_KEYS.size());
            for (String hidden : LegConfig.HIDDEN_KEYS) assertFalse(shown.contains(hidden), hidden + " is offered");
            int values = LegConfig.SPEC.getValues().size() + ClientConfig.SPEC.getValues().size();
            // Server plus client values minus the 5 hidden ones must equal the entry count, so
            // each hidden key is a real config value and every other value gives exactly one
            // entry.
            assertEquals(values - 5, screen.entries().size(), "everything else is offered");
        }

        @Test
        void audioHooksAndItemRenderersAreSet() {
            Game.boot();
            for (Object hook : List.of(EngineControllerEntity.clientAudio, LaserDrillEntity.clientAudio,
                    OrnithopterBearingEntity.clientAudio))
                assertTrue(hook.getClass().getName().startsWith(ClientSetup.class.getName()), "hook not set: " + hook);
            // The three engine blocks share one renderer class, and the two lenses share another.
            Map<Supplier<Item>, Class<?>> renderers = Map.of(RoboLeg.ENGINE_CONTROLLER_ITEM, EngineItemRenderer.class,
                    RoboLeg.ENGINE_MODULE_ITEM, EngineItemRenderer.class, RoboLeg.INTAKE_COMPRESSOR_ITEM, EngineItemRenderer.class,
                    RoboLeg.EXPANDING_LENS_ITEM, LaserLensItemRenderer.class, RoboLeg.RANGE_LENS_ITEM, LaserLensItemRenderer.class,
                    RoboLeg.ANALOG_REMOTE, AnalogRemoteRenderer.class);
            renderers.forEach((item, type) -> assertInstanceOf(type, IClientItemExtensions.of(item.get()).getCustomRenderer()));
        }

        @Test
        void standaloneModelsAreRegisteredAndExist() {
            Set<String> models = Game.boot().additionalModels;
            List<ResourceLocation> ids = new ArrayList<>();
            // The two range values times the two glass values give four lens models. With the
            // remote's parts this makes 9, so AnalogRemoteRenderer.MODELS must hold 5.
            for (boolean range : new boolean[] {false, true})
                for (boolean glass : new boolean[] {false, true}) ids.add(LaserLensRenderer.modelId(range, glass));
            for (String part : AnalogRemoteRenderer.MODELS) ids.add(AnalogRemoteRenderer.modelId(part));
            assertEquals(9, ids.size());
            for (ResourceLocation id : ids) {
                // This is a prefix match, so a registered name that extends the id also counts.
                assertTrue(models.stream().anyMatch(m -> m.startsWith(id.toString())), id + " not registered");
                // The model must exist as a JSON file on the classpath under
                // assets/<namespace>/models/<path>.json.
                assertNotNull(getClass().getResource("/assets/" + id.getNamespace() + "/models/" + id.getPath() + ".json"), id + " has no model");
            }
        }

        /** The key's model switches on the roboleg:binding property while a controller is selected. */
        @Test
        void switchingKeyReadsBindingWhileAControllerIsSelected() {
            BlockPos ground = Game.area();
            // Stone is set first so the synchronizer has an upward face to be placed on.
            Game.level().setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
            BlockPos sync = Game.place(RoboLeg.SYNC_ITEM.get(), ground, Direction.UP);
            ItemStack key = new ItemStack(RoboLeg.SWITCHING_KEY.get());
            var binding = ItemProperties.getProperty(key, ResourceLocation.fromNamespaceAndPath(RoboLeg.ID, "binding"));
            // Before any click nothing is selected, so the property reads 0.
            assertEquals(0, binding.call(key, null, Game.player(), 0));
            Game.click(sync, Direction.UP, key, false);
            assertEquals(1, binding.call(key, null, Game.player(), 0));
            var player = Game.player();
            player.setShiftKeyDown(true);
            // Shift is held only around this use and released afterwards, so the player is not
            // left sneaking.
            key.getItem().use(Game.level(), player, InteractionHand.MAIN_HAND);
            player.setShiftKeyDown(false);
            assertEquals(0, binding.call(key, null, player, 0), "a sneaking use clears the selection");
        }

        @Test
        void everyRendererIsBuiltAndTheFootfallProviderMakesARing() {
            Minecraft mc = Minecraft.getInstance();
            List<String> types = Game.boot().renderers;
            // Boot must have registered renderers for exactly 21 block entity types.
            assertEquals(21, types.size());
            for (String type : types) {
                var beType = BuiltInRegistries.BLOCK_ENTITY_TYPE.get(ResourceLocation.parse(type));
                // Each type needs one of the mod's blocks it is valid for to build an instance,
                // and orElseThrow fails the test if there is none.
                Block block = ours(BuiltInRegistries.BLOCK).stream().filter(b -> beType.isValid(b.defaultBlockState())).findFirst().orElseThrow();
                // The block entity is made at the origin without a level, only to ask the
                // dispatcher for its renderer.
                BlockEntity be = beType.create(BlockPos.ZERO, block.defaultBlockState());
                assertNotNull(mc.getBlockEntityRenderDispatcher().getRenderer(be), type);
            }
            // The particle is made at height 64 with zero speed, and only its class is checked.
            assertInstanceOf(FootfallRingParticle.class,
                    mc.particleEngine.createParticle(RoboLeg.FOOTFALL_RING.get(), 0, 64, 0, 0, 0, 0));
        }
    }

    @Test
    void ponderScenesBuildForTheirItemsWithTheirTextInTheLangFile() {
        Game.boot();
        assertTrue(PonderIndex.getPlugins().stream().anyMatch(p -> p instanceof RoboLegPonder));
        var boards = PonderIndex.getStoryBoards().stream().filter(b -> b.modId().equals(RoboLeg.ID)).toList();
        // The 12 storyboards collapse to the 5 scene ids checked below. steps is keyed by id, so
        // boards that share a schematic path overwrite each other's count.
        assertEquals(12, boards.size(), "one storyboard per item it explains");
        Map<String, Integer> steps = new TreeMap<>();
        for (var board : boards) {
            PonderScene scene = board.build(null);
            assertTrue(scene.finished, board.schematicPath());
            assertEquals(board.schematicPath(), scene.id);
            // The second argument of each showText instruction is the text that was shown.
            List<Object> texts = scene.instructions.stream().filter(x -> x.name().equals("showText")).map(x -> x.args().get(1)).toList();
            String prefix = "roboleg.ponder." + scene.id + ".";
            assertEquals(scene.title, Component.translatable(prefix + "header").getString());
            for (int i = 0; i < texts.size(); i++)
                assertEquals(texts.get(i), Component.translatable(prefix + "text_" + (i + 1)).getString());
            steps.put(scene.id, texts.size());
        }
        // The TreeMap equals this Map.of by content, so key order does not matter.
        assertEquals(Map.of("block_leg_setup", 15, "engine_setup", 8, "laser_setup", 11, "leg_setup", 7,
                "ornithopter_setup", 6), steps);
    }

    @Test
    void shiftOverAnItemShowsItsSummaryFromTheLangFile() throws Exception {
        JsonObject lang;
        // If the lang file is missing, the reader fails with an exception before any assertion
        // runs.
        try (var in = new InputStreamReader(getClass().getResourceAsStream("/assets/roboleg/lang/en_us.json"), StandardCharsets.UTF_8)) {
            lang = JsonParser.parseReader(in).getAsJsonObject();
        }
        var player = Minecraft.getInstance().player;
        for (Item item : ours(BuiltInRegistries.ITEM)) {
            ItemStack stack = new ItemStack(item);
            // Every item's summary lives under its description id followed by .tooltip.summary.
            var summary = lang.get(stack.getDescriptionId() + ".tooltip.summary");
            assertNotNull(summary, item + " has no summary");
            assertFalse(text(stack.getTooltipLines(player)).contains(summary.getAsString()), "only while shift is held");
            // Holding shift means adding it to InputConstants.HELD, and the finally removes it
            // even when the assertion fails, so later items and tests see no held key.
            InputConstants.HELD.add(GLFW.GLFW_KEY_LEFT_SHIFT);
            try {
                assertTrue(text(stack.getTooltipLines(player)).contains(summary.getAsString()), item.toString());
            } finally {
                InputConstants.HELD.remove(GLFW.GLFW_KEY_LEFT_SHIFT);
            }
        }
    }

    private static List<String> text(List<Component> lines) {
        return lines.stream().map(Component::getString).toList();
    }

    @Nested
    class CreativeTab {
        private final Minecraft mc = Minecraft.getInstance();
        /**
         * JUnit builds a new instance for each test, so each test gets a fresh screen for the
         * client's player.
         */
        private final CreativeModeInventoryScreen screen = new CreativeModeInventoryScreen(mc.player);

        @AfterEach
        void close() {
            // Clearing the screen keeps it from staying open for the next test.
            mc.setScreen(null);
        }

        private List<ResourceLocation> banners() {
            // One frame is rendered with the mouse at (0, 0), and the recorded blits under
            // section/ are the banners drawn in it.
            GuiGraphics graphics = new GuiGraphics(screen.width, screen.height);
            screen.render(graphics, 0, 0, 0);
            return graphics.blits.stream().filter(b -> b.getPath().startsWith("section/")).toList();
        }

        @Test
        void partsTabRowsGoBySectionUnderOneBannerEach() {
            mc.setScreen(screen);
            screen.selectTab(RoboLeg.PARTS_TAB.get());
            List<Item> expected = new ArrayList<>();
            for (var section : CreativeSections.sections()) {
                // Each section starts with a blank row of 9 air slots for its banner, then its
                // items, padded with air to a multiple of 9. A section of 11 items would take 9 +
                // 11 + 7 = 27 slots, or 3 rows.
                expected.addAll(Collections.nCopies(9, Items.AIR));
                section.items().forEach(item -> expected.add(item.get()));
                while (expected.size() % 9 != 0) expected.add(Items.AIR);
            }
            assertEquals(expected, screen.getMenu().items.stream().map(ItemStack::getItem).toList());
            // Banners at rows 0, 2, 4 and 6 mean that each of the first three sections fills one
            // banner row and one item row.
            assertEquals(List.of(0, 2, 4, 6), CreativeSections.banners().stream().map(CreativeSections.Banner::row).toList());
            // Five rows are visible, rows 0-4, so the banners at rows 0, 2 and 4 are drawn.
            assertEquals(List.of(section("control"), section("movement"), section("modules")), banners(), "rows 0-4 show");
            // Scrolling by -10 reaches the bottom. With 8 rows the last five, rows 3-7, show the
            // banners at rows 4 and 6.
            screen.mouseScrolled(0, 0, 0, -10);
            assertEquals(List.of(section("modules"), section("tools")), banners(), "rows 3-7 show");
        }

        @Test
        void otherTabsKeepTheirLayoutAndHaveNoBanners() {
            // This tab is built here and never registered. Its items must stay packed with no
            // blank rows, which shows only the parts tab gets the section layout.
            CreativeModeTab other = CreativeModeTab.builder().displayItems((parameters, output) -> {
                output.accept(RoboLeg.HOVER_ITEM.get());
                output.accept(RoboLeg.SYNC_ITEM.get());
            }).build();
            mc.setScreen(screen);
            screen.selectTab(other);
            assertEquals(List.of(RoboLeg.HOVER_ITEM.get(), RoboLeg.SYNC_ITEM.get()),
                    screen.getMenu().items.stream().map(ItemStack::getItem).toList());
            assertEquals(List.of(), banners());
        }

        private static ResourceLocation section(String name) {
            return ResourceLocation.fromNamespaceAndPath(RoboLeg.ID, "section/" + name);
        }
    }

    @Nested
    class Configs {
        @TempDir
        Path game;
        private final Launcher launcher = Game.boot();
        /**
         * The real folders are read when the instance is built, so restore can put them back after
         * each test.
         */
        private final Path gameDir = FMLPaths.GAMEDIR.get(), configDir = FMLPaths.CONFIGDIR.get();

        /** Starts in the temporary game folder as the launcher does: the mod's constructor migrates, then the configs load. */
        private void start() {
            // The paths must point at the temporary folder before prepare runs, or migration would
            // touch the real config folder.
            FMLPaths.GAMEDIR.set(game);
            FMLPaths.CONFIGDIR.set(game.resolve("config"));
            ConfigMigration.prepare();
            launcher.loadConfigs(game.resolve("config"));
        }

        @AfterEach
        void restore() {
            FMLPaths.GAMEDIR.set(gameDir);
            FMLPaths.CONFIGDIR.set(configDir);
            // Reloading from the real folder gives the following tests their usual config values
            // again.
            launcher.loadConfigs(configDir);
        }

        private CommentedFileConfig file(String name) {
            // Each call reads the file's current contents from disk. Callers close it, either
            // through try-with-resources or through edit.
            CommentedFileConfig file = CommentedFileConfig.builder(game.resolve("config").resolve(name)).sync().build();
            file.load();
            return file;
        }

        private void edit(String name, Map<String, Object> values) {
            try (CommentedFileConfig file = file(name)) {
                // Keys are dotted paths, so each value is written into its group.
                values.forEach(file::set);
                file.save();
            }
        }

        @Test
        void freshFilesHoldTheDefaultsAndAnEditIsReadBack() {
            start();
            for (var entry : Map.of("roboleg-server.toml", LegConfig.SPEC, "roboleg-client.toml", ClientConfig.SPEC).entrySet())
                try (CommentedFileConfig file = file(entry.getKey())) {
                    for (ModConfigSpec.ConfigValue<?> value : entry.getValue().getValues()) {
                        boolean marker = LegConfig.HIDDEN_KEYS.contains(value.getPath().get(value.getPath().size() - 1));
                        // In a fresh file the hidden upgrade markers hold true instead of their
                        // spec defaults.
                        assertEquals(marker ? true : value.getDefault(), file.get(value.getPath()), value.getPath().toString());
                    }
                }
            edit("roboleg-server.toml", Map.of("legs.power.stressImpact", 40.0));
            edit("roboleg-client.toml", Map.of("rendering.legs.cameraShake", 0.5));
            launcher.loadConfigs(game.resolve("config"));
            // The stressImpact value of 40.0 written in the file reads back through stressPerRpm
            // as 40f.
            assertEquals(40f, LegConfig.stressPerRpm());
            assertEquals(0.5, ClientConfig.CAMERA_SHAKE.get());
        }

        @Test
        void flatServerKeysMoveToTheirGroupsWithABackupAndSmoothingGoesToTheClient() throws Exception {
            Map<String, Object> old = new LinkedHashMap<>();
            // Every flat key in ConfigMigration.PATHS gets the default of the grouped value it
            // maps to. The TreeMap fixes the order, and orElseThrow fails if a mapping names no
            // spec value.
            for (var entry : new TreeMap<>(ConfigMigration.PATHS).entrySet())
                old.put(entry.getKey(), LegConfig.SPEC.getValues().stream()
                        .filter(v -> String.join(".", v.getPath()).equals(entry.getValue())).findFirst().orElseThrow().getDefault());
            // putAll replaces seven of those defaults in place, and the LinkedHashMap keeps their
            // order.
            old.putAll(Map.of("engineWaterMbPerTick", 1.0, "engineOverheatSeconds", 60.0, "stressImpact", 40.0,
                    "traction", 0.5, "gyroEnabled", false, "maxStepHeight", 1.0, "maxWalkSpeed", 2.0));
            // footSmoothingTicks sits flat at the top of the file although it belongs to the
            // client config.
            StringBuilder text = new StringBuilder("footSmoothingTicks = 12.0\n");
            old.forEach((key, value) -> text.append(key).append(" = ").append(value).append('\n'));
            // Grouped tables follow the flat keys, so the file holds maxWalkSpeed both flat (2.0)
            // and grouped (6.0).
            text.append("[legs.movement]\nmaxWalkSpeed = 6.0\n[legs.power]\nbuiltBaseStress = 4.0\n");
            Path server = game.resolve("config/roboleg-server.toml");
            Files.createDirectories(server.getParent());
            Files.writeString(server, text);

            start();
            // The backup must hold the original text byte for byte.
            assertEquals(text.toString(), Files.readString(server.resolveSibling("roboleg-server.toml.pre-0.2.137.bak")));
            try (CommentedFileConfig file = file("roboleg-server.toml")) {
                for (String flat : ConfigMigration.PATHS.keySet()) assertFalse(file.contains(flat), flat + " stays flat");
                assertFalse(file.contains("footSmoothingTicks"));
                assertEquals(40.0, file.<Double>get("legs.power.stressImpact"));
                assertEquals(0.5, file.<Double>get("legs.movement.traction"));
                assertEquals(false, file.get("legs.stabilization.gyroEnabled"));
                assertEquals(6.0, file.<Double>get("legs.movement.maxWalkSpeed"), "a grouped value wins over its flat copy");
            }
            // The old defaults moved and then met the one-time upgrades.
            assertEquals(0.125, LegConfig.ENGINE_WATER.get());
            assertEquals(30.0, LegConfig.ENGINE_HEAT_SECONDS.get());
            assertEquals(8.0, LegConfig.BUILT_BASE_STRESS.get());
            assertEquals(3.0, LegConfig.MAX_STEP_HEIGHT.get());
            assertEquals(8.0, ClientConfig.FOOT_SMOOTHING.get(), "12 ticks, clamped to the client's range");
            try (CommentedFileConfig client = file("roboleg-client.toml")) {
                assertEquals(8.0, client.<Double>get("rendering.legs.footSmoothingTicks"));
            }
        }

        @Test
        void upgradeMarkersRunOnce() throws Exception {
            // The first start writes a fresh grouped file whose markers are already set.
            start();
            edit("roboleg-server.toml", Map.of("engine.cooling.engineWaterMbPerTick", 1.0, "engine.cooling.engineOverheatSeconds", 60.0,
                    "legs.power.builtBaseStress", 4.0, "legs.terrain.maxStepHeight", 1.0));
            // Because the markers are set, the second start leaves the old-looking values as they
            // were written and does not upgrade them again.
            start();
            assertEquals(1.0, LegConfig.ENGINE_WATER.get());
            assertEquals(60.0, LegConfig.ENGINE_HEAT_SECONDS.get());
            assertEquals(4.0, LegConfig.BUILT_BASE_STRESS.get());
            assertEquals(1.0, LegConfig.MAX_STEP_HEIGHT.get());
            assertFalse(Files.exists(game.resolve("config/roboleg-server.toml.pre-0.2.137.bak")), "a grouped file is not migrated");
        }
    }
}

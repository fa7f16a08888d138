/*
 * Tests an engine made of a controller and up to three modules by driving a live game through the
 * Game helper. The static helpers build each engine the way a player would: they place a
 * controller on stone and right-click module items onto its east face. They then feed fuel and
 * water through the block capabilities, hang a lever on the controller and flatten goggle tooltips
 * to text. The nested groups check burning and toggling, module count, heat, direction and pilot
 * keys, and drops. They also check placement rules, compressor savings and the readouts, and, on
 * the client side, rendering, syncing and sound.
 */
package dev.vellator.roboleg;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.api.data.datamaps.BlazeBurnerFuel;
import com.simibubi.create.api.registry.CreateDataMaps;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBehaviour.ValueSettings;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Jobs 7-10: the engine, placed with its items, fuelled through its capabilities, switched, read and drawn. */
class EngineJobTest {

    /** A controller on a stone floor and the modules placed behind it by right-clicking it with module items. */
    static BlockPos engine(int modules) {
        // Game.area() supplies the position, and the stone laid there is what the controller is
        // placed on, against its top face.
        BlockPos floor = Game.area();
        Game.level().setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        // The player is put on top of the floor three blocks south before the controller goes
        // down, so every placement and click that follows starts from there.
        Game.player().setPos(floor.getX() + 0.5, floor.getY() + 1, floor.getZ() + 3.5);
        BlockPos controller = Game.place(RoboLeg.ENGINE_CONTROLLER_ITEM.get(), floor, Direction.UP);
        // Each module is added by clicking the controller's east face. The first module turns the
        // controller west, and the rest queue eastward behind it. A fourth click is refused, so
        // engine(4) still yields only three modules.
        for (int i = 0; i < modules; i++) Game.click(controller, Direction.EAST, new ItemStack(RoboLeg.ENGINE_MODULE_ITEM.get()), false);
        return controller;
    }

    static EngineControllerEntity controller(BlockPos pos) {
        return (EngineControllerEntity) Game.level().getBlockEntity(pos);
    }

    /** The n-th module behind the controller (they sit east of it, the controller facing west). */
    static EngineModuleEntity module(BlockPos controller, int n) {
        // n counts from 1, because offset 0 is the controller itself. An empty position casts to
        // null rather than throwing, which the fourth-module check relies on.
        return (EngineModuleEntity) Game.level().getBlockEntity(controller.relative(Direction.EAST, n));
    }

    static IItemHandler slots(BlockPos controller) {
        // The handler is queried from the top face. The tests use slots 0 to 2, and slot 0 is
        // where fill puts fuel.
        return Game.level().getCapability(Capabilities.ItemHandler.BLOCK, controller, Direction.UP);
    }

    /** Fuel through the item capability and water through the fluid capability, as a funnel and a pipe would. */
    static void fill(BlockPos controller, ItemStack fuel, int water) {
        // insertItem executes for real and returns what did not fit, so an empty remainder means
        // the whole stack went in.
        assertTrue(slots(controller).insertItem(0, fuel, false).isEmpty());
        IFluidHandler tank = Game.level().getCapability(Capabilities.FluidHandler.BLOCK, controller, Direction.UP);
        // fill returns how much the tank accepted, so the assertion demands exactly the amount
        // asked for; dry engines pass 0.
        assertEquals(water, tank.fill(new FluidStack(Fluids.WATER, water), IFluidHandler.FluidAction.EXECUTE));
    }

    /** A lever on the controller's north side. */
    static BlockPos lever(BlockPos controller) {
        BlockPos lever = controller.relative(Direction.NORTH);
        // A wall lever whose FACING is north hangs on the block to its south, which is the
        // controller, so flipping it changes the controller's redstone input.
        Game.level().setBlockAndUpdate(lever, Blocks.LEVER.defaultBlockState()
                .setValue(LeverBlock.FACE, AttachFace.WALL).setValue(LeverBlock.FACING, Direction.NORTH));
        return lever;
    }

    static void pull(BlockPos lever) {
        // Clicking flips the lever, so successive pulls alternate between rising and falling
        // edges. The two ticks let the controller react before the caller reads it.
        Game.click(lever, Direction.NORTH, ItemStack.EMPTY, false);
        Game.tick(2);
    }

    static String goggles(BlockEntity be) {
        List<Component> lines = new ArrayList<>();
        // Both entity types are read with the non-sneaking tooltip; any other block entity fails
        // the cast.
        if (be instanceof EngineControllerEntity c) c.addToGoggleTooltip(lines, false);
        else ((EngineModuleEntity) be).addToGoggleTooltip(lines, false);
        // Each line is stripped and the lines are joined with newlines. Tests can then match
        // substrings and end a match at a line break, as the fuel-list check does.
        return lines.stream().map(Component::getString).map(String::strip).collect(Collectors.joining("\n"));
    }

    static float speed(BlockPos controller) {
        // Speed is read from the first module, not the controller; the first test shows that both
        // read 64 while running.
        return module(controller, 1).getSpeed();
    }

    @Nested
    class Running {
        @Test
        void coalAndWaterTurnTheEngineAndEachRisingEdgeTogglesIt() {
            BlockPos c = engine(1);
            fill(c, new ItemStack(Items.COAL, 4), 1000);
            Game.tick(40);
            EngineModuleEntity m = module(c, 1);
            // Four coal went in and three remain, so only one item is drawn into the module within
            // 40 ticks.
            assertEquals(3, slots(c).getStackInSlot(0).getCount(), "one coal is taken into the module");
            // A coal item starts the module's counter at 1600, as the compressor test also
            // assumes, so 40 ticks later it has dropped by less than 100.
            assertTrue(m.cycle.fuel < 1600 && m.cycle.fuel > 1500, "and burns");
            assertTrue(controller(c).water.getFluidAmount() < 1000, "water is drunk");
            assertEquals(0, m.cycle.heat, "water keeps it cold");
            assertEquals(64, m.getSpeed());
            assertEquals(64, controller(c).getSpeed(), "the controller's shafts turn with it");
            assertEquals(2048, controller(c).capacity, "one module on regular fuel");

            BlockPos lever = lever(c);
            pull(lever);
            assertEquals(0, speed(c), "the first rising edge switches the running engine off");
            assertEquals(0, controller(c).capacity);
            assertTrue(goggles(controller(c)).contains("Switched off"));
            // The snapshot is taken after the switch-off. The next pull is a falling edge followed
            // by ten more ticks, and the counter must not move.
            double fuel = m.cycle.fuel;
            pull(lever);
            Game.tick(10);
            assertEquals(0, speed(c), "a falling edge changes nothing");
            assertEquals(fuel, m.cycle.fuel, "nothing burns while off");
            // The third pull turns the lever on again, giving a second rising edge.
            pull(lever);
            assertEquals(64, speed(c), "the next rising edge switches it on again");
        }

        @Test
        void capacityGrowsWithTheModulesAndAFourthShutsItDown() {
            BlockPos c = engine(2);
            fill(c, new ItemStack(Items.COAL, 8), 1000);
            Game.tick(2);
            // Capacity is 2048 per module, scaled by 1.5 with two modules (6144) and by 2 with
            // three (12288).
            assertEquals(2 * 2048 * 1.5, controller(c).capacity);
            Game.click(c, Direction.EAST, new ItemStack(RoboLeg.ENGINE_MODULE_ITEM.get()), false);
            Game.tick(2);
            assertEquals(3 * 2048 * 2, controller(c).capacity);
            assertEquals(64, speed(c));
            // The helper refuses a fourth, so it is placed by hand, sneaking, against the third.
            Game.click(c.relative(Direction.EAST, 3), Direction.EAST, new ItemStack(RoboLeg.ENGINE_MODULE_ITEM.get()), true);
            assertNotNull(module(c, 4));
            Game.tick(2);
            // A fourth module stops the whole engine, not just the surplus one, as the loop over
            // all four speeds confirms.
            assertEquals(0, controller(c).capacity);
            for (int i = 1; i <= 4; i++) assertEquals(0, module(c, i).getSpeed());
            assertTrue(goggles(controller(c)).contains("Too many engine modules"));
        }

        @Test
        void superheatedFuelDoublesOutputAndTorque() {
            // The blaze rod is registered as superheated fuel before the engine is built, so
            // inserting it takes the advanced path: speed doubles to 128 and capacity to 4096.
            CreateDataMaps.SUPERHEATED_BLAZE_BURNER_FUELS.put(BuiltInRegistries.ITEM.getKey(Items.BLAZE_ROD), new BlazeBurnerFuel(2400));
            BlockPos c = engine(1);
            fill(c, new ItemStack(Items.BLAZE_ROD), 1000);
            Game.tick(2);
            assertEquals(128, speed(c));
            assertEquals(4096, controller(c).capacity);
            assertTrue(module(c, 1).cycle.advanced);
        }

        @Test
        void aDryEngineOverheatsAndWaitsToCoolWhileAWetOneRuns() {
            BlockPos dry = engine(1), wet = engine(1);
            fill(dry, new ItemStack(Items.COAL, 2), 0);
            fill(wet, new ItemStack(Items.COAL, 2), 1000);
            Game.tick(100);
            assertTrue(module(dry, 1).cycle.heat > 0.1, "heats without water");
            // The sound count is marked here, so only sounds played during the next 520 ticks, the
            // window in which the lock happens, are searched.
            int heard = Game.level().sounds.size();
            Game.tick(520);
            assertTrue(module(dry, 1).cycle.locked);
            assertTrue(Game.level().sounds.subList(heard, Game.level().sounds.size()).stream()
                    .anyMatch(s -> s.sound().getLocation().getPath().equals("block.steam_vent.open")), "locking vents steam");
            assertEquals(0, speed(dry));
            assertTrue(goggles(controller(dry)).contains("Overheated"));
            assertEquals(64, speed(wet), "water keeps the other running");
            // Timeline for the dry engine: heat is above 0.1 by tick 100, it is locked by 620,
            // still locked at 920 and unlocked again by 1080.
            Game.tick(300);
            assertEquals(0, speed(dry), "still locked while hot");
            Game.tick(160);
            assertFalse(module(dry, 1).cycle.locked, "unlocks once cooled to a quarter");
            assertEquals(64, speed(dry));
        }

        @Test
        void theDirectionBoxReversesTheOutput() {
            BlockPos c = engine(1);
            fill(c, new ItemStack(Items.COAL), 1000);
            // ValueSettings(0, 1) selects the reversing setting. The sign of the speed flips while
            // capacity stays at 2048.
            controller(c).direction.setValueSettings(Game.player(), new ValueSettings(0, 1), false);
            Game.tick(2);
            assertEquals(-64, speed(c));
            assertEquals(2048, controller(c).capacity);
        }

        @Test
        void aPilotKeyBoundToTheEngineTogglesIt() {
            BlockPos c = engine(1);
            fill(c, new ItemStack(Items.COAL), 1000);
            // The sync block is placed against the block under the controller. The switching key
            // is then clicked on it first and on the controller second, which binds the two.
            BlockPos brain = Game.place(RoboLeg.SYNC_ITEM.get(), c.below(), Direction.NORTH);
            Game.click(brain, Direction.UP, new ItemStack(RoboLeg.SWITCHING_KEY.get()), false);
            Game.click(c, Direction.UP, new ItemStack(RoboLeg.SWITCHING_KEY.get()), false);
            ModuleLinkBehaviour link = ModuleNetwork.link(controller(c));
            assertNotNull(link.owner, "bound with the switching key");
            Minecraft mc = Minecraft.getInstance();
            try {
                // The settings screen, then the binding the module panel sends: G for the engine.
                Game.click(brain, Direction.UP, ItemStack.EMPTY, true);
                // The sneaking click opened the settings screen, and its data supplies the session
                // the configure packet must carry; the screen is closed before sending.
                var settings = (ClientSynchronizer.SettingsScreen) mc.screen;
                mc.setScreen(null);
                PacketDistributor.sendToServer(new SyncPackets.ModuleConfigure(brain, settings.data.session(), link.id, "Engine", GLFW.GLFW_KEY_G, 0));
                // The binding is checked straight after sending, with no tick in between.
                assertEquals(GLFW.GLFW_KEY_G, link.key);
                // A plain, non-sneaking click on the sync block starts piloting.
                Game.click(brain, Direction.UP, ItemStack.EMPTY, false);
                assertTrue(ClientControls.active(), "piloting");
                Game.tick(2);
                assertEquals(64, speed(c));
                // Adding G to HELD makes the key count as held for the following ticks.
                InputConstants.HELD.add(GLFW.GLFW_KEY_G);
                Game.tick(4);
                assertEquals(0, speed(c), "the key press switches it off");
                // G is still held four ticks later and the speed stays 0: only a new press
                // toggles, not holding.
                Game.tick(4);
                assertEquals(0, speed(c), "holding it does not toggle again");
                // Releasing for four ticks before adding G again makes the next addition a fresh
                // press.
                InputConstants.HELD.remove(GLFW.GLFW_KEY_G);
                Game.tick(4);
                InputConstants.HELD.add(GLFW.GLFW_KEY_G);
                Game.tick(4);
                assertEquals(64, speed(c), "the next press switches it on");
            } finally {
                // The key is always released and piloting stopped, so a failed assertion cannot
                // leave either active for later tests.
                InputConstants.HELD.remove(GLFW.GLFW_KEY_G);
                ClientControls.stop(true);
            }
        }

        @Test
        void breakingTheControllerDropsItsFuel() {
            BlockPos c = engine(1);
            fill(c, new ItemStack(Items.COAL, 5), 0);
            // Two ticks let the module draw one coal, so four of the five remain in the controller
            // to be dropped.
            Game.tick(2);
            Game.level().destroyBlock(c, true, Game.player());
            // Drops are gathered within one block of the controller, where destroyBlock spawns
            // them.
            List<ItemEntity> drops = Game.level().getEntitiesOfClass(ItemEntity.class, new AABB(c).inflate(1));
            assertEquals(4, drops.stream().filter(e -> e.getItem().is(Items.COAL)).mapToInt(e -> e.getItem().getCount()).sum());
            assertTrue(drops.stream().anyMatch(e -> e.getItem().is(RoboLeg.ENGINE_CONTROLLER_ITEM.get())));
            assertEquals(0, module(c, 1).getSpeed(), "its module stops");
        }
    }

    @Nested
    class Placement {
        @Test
        void modulesGoBehindUpToThreeAndTheCompressorInFront() {
            BlockPos c = engine(1);
            assertEquals(Direction.WEST, Game.state(c).getValue(EngineFrame.FACING), "the controller turns to its first module");
            // A module item clicked on a module's top face still extends the row behind the
            // controller.
            Game.click(c.relative(Direction.EAST), Direction.UP, new ItemStack(RoboLeg.ENGINE_MODULE_ITEM.get()), false);
            // So does clicking the controller's north face, which brings the row to three, all
            // facing west.
            Game.click(c, Direction.NORTH, new ItemStack(RoboLeg.ENGINE_MODULE_ITEM.get()), false);
            for (int i = 1; i <= 3; i++) assertEquals(Direction.WEST, Game.state(c.relative(Direction.EAST, i)).getValue(EngineFrame.FACING));
            // consumesAction being false means the fourth click did nothing, and the fifth cell
            // east stays air.
            assertFalse(Game.click(c, Direction.EAST, new ItemStack(RoboLeg.ENGINE_MODULE_ITEM.get()), false).consumesAction(), "no fourth");
            assertTrue(Game.state(c.relative(Direction.EAST, 4)).isAir());
            // The compressor item, though clicked on a module's top, ends up in front of the
            // controller, facing west like the rest.
            Game.click(c.relative(Direction.EAST, 2), Direction.UP, new ItemStack(RoboLeg.INTAKE_COMPRESSOR_ITEM.get()), false);
            assertEquals(Direction.WEST, Game.state(c.relative(Direction.WEST)).getValue(IntakeCompressorBlock.FACING));
        }
    }

    @Nested
    class Compressor {
        @Test
        void anIntakeCompressorSavesFuelAndWater() {
            BlockPos plain = engine(1), compressed = engine(1);
            // Only this engine gets a compressor, fitted on the controller's west face before
            // either engine is fuelled.
            Game.click(compressed, Direction.WEST, new ItemStack(RoboLeg.INTAKE_COMPRESSOR_ITEM.get()), false);
            fill(plain, new ItemStack(Items.COAL), 1000);
            fill(compressed, new ItemStack(Items.COAL), 1000);
            Game.tick(80);
            // Both coal counters start at 1600, so each difference is the fuel burnt in 80 ticks.
            double burnt = 1600 - module(plain, 1).cycle.fuel, saved = 1600 - module(compressed, 1).cycle.fuel;
            // The compressed engine burns (1 minus ENGINE_COMPRESSION) times what the plain one
            // burns; were the setting 0.25, the ratio would be 0.75.
            assertEquals(1 - LegConfig.ENGINE_COMPRESSION.get(), saved / burnt, 1e-9);
            int drunk = 1000 - controller(plain).water.getFluidAmount(), sipped = 1000 - controller(compressed).water.getFluidAmount();
            // The compressed engine uses half the water, with 1 mB of slack because amounts are
            // whole millibuckets.
            assertEquals(drunk / 2.0, sipped, 1);
            assertTrue(goggles(controller(compressed)).contains("Intake compressor fitted"));
            assertEquals(2048, controller(compressed).capacity, "at full output");
        }
    }

    @Nested
    class Readout {
        @Test
        void gogglesListStateFuelBurnTimeHeatAndWater() {
            BlockPos c = engine(1);
            // With three coal and 500 mB, after 20 ticks one coal is burning in the module and two
            // stay in the slots.
            fill(c, new ItemStack(Items.COAL, 3), 500);
            Game.tick(20);
            String text = goggles(controller(c));
            // The controller's burn time adds stored coal to the module's remainder: about 1580 +
            // 2 × 1600 = 4780 ticks, 239 seconds, shown as 3m. The module alone has about 1580
            // ticks, shown as 1m; the trailing space ends the minutes, and "Water: 49" matches the
            // 49x mB left.
            for (String line : List.of("Engine Controller:", "Fuel: Coal", "Burn time: 3m ", "Heat: 0%",
                    "Running modules: 1 / 1", "Cooling down", "Water: 49", "Fuel items: 2"))
                assertTrue(text.contains(line), line + " in\n" + text);
            String module = goggles(module(c, 1));
            for (String line : List.of("Engine Module:", "Fuel: Coal", "Burn time: 1m ", "Heat: 0%", "Cooling down"))
                assertTrue(module.contains(line), line + " in\n" + module);
        }

        @Test
        void everySlotFuelIsNamedWhileNoModuleBurns() {
            // With no modules, the slots are filled directly and nothing draws fuel from them.
            BlockPos c = engine(0);
            slots(c).insertItem(0, new ItemStack(Items.COAL), false);
            slots(c).insertItem(1, new ItemStack(Items.BLAZE_ROD), false);
            slots(c).insertItem(2, new ItemStack(Items.COAL), false);
            String text = goggles(controller(c));
            // Coal in two slots is named only once, in slot order, and the newline shows the list
            // ends there.
            assertTrue(text.contains("Fuel: Coal, Blaze Rod\n"), text);
            assertTrue(text.contains("No engine modules"));
        }
    }

    @Nested
    class Client {
        /** The local player (and camera) standing in front of the engine at {@code controller}. */
        static void standBefore(BlockPos controller) {
            Minecraft mc = Minecraft.getInstance();
            // Yaw 180 faces north, toward the controller four blocks away, and the camera is then
            // set up from the player's position.
            mc.player.moveTo(controller.getX() + 0.5, controller.getY(), controller.getZ() + 4.5, 180, 0);
            mc.gameRenderer.getMainCamera().setup(mc.level, mc.player, false, false, 0);
        }

        static int drawn(MultiBufferSource.BufferSource buffers) {
            // endBatch flushes pending geometry first, then the counts in the drawn map are
            // totalled; callers compare totals taken before and after.
            buffers.endBatch();
            return buffers.drawn.values().stream().mapToInt(Integer::intValue).sum();
        }

        @Test
        void renderersDrawTheEngineAndFlamesForARunningOne() {
            BlockPos c = engine(1);
            Game.click(c, Direction.WEST, new ItemStack(RoboLeg.INTAKE_COMPRESSOR_ITEM.get()), false);
            fill(c, new ItemStack(Items.COAL), 1000);
            Game.tick(2);
            BlockPos m = c.relative(Direction.EAST), front = c.relative(Direction.WEST);
            standBefore(c);
            Minecraft mc = Minecraft.getInstance();
            // Two frames, the second with each engine renderer run first: the running end module queues its flame.
            int[] frame = new int[2];
            for (int i = 0; i < 2; i++) {
                var buffers = mc.renderBuffers().bufferSource();
                int before = drawn(buffers);
                for (BlockPos pos : i == 0 ? List.<BlockPos>of() : List.of(c, m, front)) {
                    BlockEntity be = mc.level.getBlockEntity(pos);
                    var own = new MultiBufferSource.BufferSource();
                    // Each renderer draws into its own buffer source, so its output is checked on
                    // its own and never lands in the shared buffers.
                    mc.getBlockEntityRenderDispatcher().getRenderer(be).render(be, 0, new PoseStack(), own, 0xF000F0, 0);
                    assertTrue(drawn(own) > 0, "draws " + be.getType());
                }
                // Posting AFTER_LEVEL runs the handlers that draw into the shared buffers, where
                // the flame queued by the running end module is drawn.
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL, new PoseStack(), new Matrix4f(),
                        mc.getTimer(), mc.gameRenderer.getMainCamera(), null));
                frame[i] = drawn(buffers) - before;
            }
            // The expected difference is 3 × 8 × 8 × 4 = 768; anything drawn in both frames
            // cancels out in the subtraction.
            assertEquals(3 * 8 * 8 * 4, frame[1] - frame[0], "three layers of 8 by 8 quads");
        }

        /** The client's copy is only what the server sends: the placed engine, then its heat as it runs. */
        @Test
        void theServersEngineAndItsHeatReachTheClientTickByTick() {
            BlockPos c = engine(1);
            // One tick is enough for the placed module to appear in the client's level.
            Game.tick(1);
            var copy = (EngineModuleEntity) Minecraft.getInstance().level.getBlockEntity(c.relative(Direction.EAST));
            assertNotNull(copy, "the placed module reaches the client");
            assertEquals(0, copy.cycle.heat);
            fill(c, new ItemStack(Items.COAL), 0);
            Game.tick(40);
            assertTrue(module(c, 1).cycle.heat > 0, "the engine runs dry and warms up");
            // The same client object, read again after 40 ticks, shows heat, so the server's
            // updates land on the existing copy in place.
            assertTrue(copy.cycle.heat > 0, "and the client's copy with it");
        }

        @Test
        void theItemRendererDrawsEachEngineItem() {
            for (var item : List.of(RoboLeg.ENGINE_CONTROLLER_ITEM.get(), RoboLeg.ENGINE_MODULE_ITEM.get(), RoboLeg.INTAKE_COMPRESSOR_ITEM.get())) {
                var buffers = new MultiBufferSource.BufferSource();
                // Each item's custom renderer draws into a fresh buffer source in the GUI display
                // context.
                IClientItemExtensions.of(item).getCustomRenderer()
                        .renderByItem(new ItemStack(item), ItemDisplayContext.GUI, new PoseStack(), buffers, 0xF000F0, 0);
                assertTrue(drawn(buffers) > 0, "draws " + item);
            }
        }

        @Test
        void engineSoundPlaysWhileItRuns() {
            BlockPos c = engine(1);
            fill(c, new ItemStack(Items.COAL), 1000);
            Game.tick(2);
            // The listener is moved in front of the engine only after it is already running, and
            // counting starts from that point.
            standBefore(c);
            var played = Minecraft.getInstance().getSoundManager().played;
            int before = played.size();
            Game.tick(20);
            List<String> sounds = played.subList(before, played.size()).stream()
                    .map(s -> s.getSound().getLocation().getPath()).toList();
            // Within 20 ticks of standing there, both the activation sound and the puff must have
            // played.
            assertTrue(sounds.contains("block.portable_engine.activate"), sounds.toString());
            assertTrue(sounds.contains("block.portable_engine.puff"), sounds.toString());
        }
    }
}

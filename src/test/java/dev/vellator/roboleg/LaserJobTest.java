/*
 * Checks the laser drill end to end. `rig` builds a coal engine that turns an east-facing drill in
 * front of a row of stone, and `Rig` powers the drill with a lever and counts how many of those
 * stone positions are now air. Mining, binding to a button or a piloted key, and cancelled breaks
 * are tested at the top level. Nested classes cover lenses, coolant and overheating, what the beam
 * pulls in or burns, the item buffer, and the client's beam drawing and sound. `count` reads the
 * drill's buffer, which the mining, suction and buffer tests all assert on.
 */
package dev.vellator.roboleg;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Jobs 26-27: the laser drill mines what it aims at, with lenses, coolant, suction, and its client side. */
class LaserJobTest {

    /** An engine turning a laser drill at pos that faces east at a row of stone. */
    record Rig(BlockPos pos, LaserDrillEntity drill) {
        /**
         * Positions east of the drill, where `rig` lays its row of stone. `ahead(1)` is the block
         * touching the drill's front.
         */
        BlockPos ahead(int blocks) { return pos.relative(Direction.EAST, blocks); }

        /** The player pulls an advanced lever set on the drill's top: a plain redstone signal. */
        BlockPos power() {
            // The lever goes on the drill's top face, and one click switches it on. It is returned
            // so a test can switch it off again.
            BlockPos lever = Game.place(RoboLeg.ADVANCED_LEVER_ITEM.get(), pos, Direction.UP);
            Game.click(lever, Direction.UP, ItemStack.EMPTY, false);
            return lever;
        }

        int mined(int of) {
            int n = 0;
            // Counts air, not broken blocks, so only positions that `rig` filled with stone give a
            // meaningful result.
            for (int i = 1; i <= of; i++) if (Game.state(ahead(i)).isAir()) n++;
            return n;
        }
    }

    static Rig rig(int stones) {
        ServerLevel level = Game.level();
        BlockPos o = Game.area();
        // Stone under the area's origin, so the controller placed on it lands at the origin
        // itself.
        level.setBlockAndUpdate(o.below(), Blocks.STONE.defaultBlockState());
        BlockPos controller = Game.place(RoboLeg.ENGINE_CONTROLLER_ITEM.get(), o.below(), Direction.UP);
        // The module goes against the controller's south face, one block south of it.
        Game.place(RoboLeg.ENGINE_MODULE_ITEM.get(), controller, Direction.SOUTH);
        level.getCapability(Capabilities.ItemHandler.BLOCK, controller, null).insertItem(0, new ItemStack(Items.COAL, 8), false);
        // Fuel and water go into the controller. The drill itself starts with an empty coolant
        // tank, which the overheating test depends on.
        level.getCapability(Capabilities.FluidHandler.BLOCK, controller, null).fill(water(1000), IFluidHandler.FluidAction.EXECUTE);
        // Two south and one west of the controller. Placing the drill against this block's east
        // face puts it two blocks south of the controller, just behind the module, facing east.
        BlockPos back = controller.relative(Direction.SOUTH, 2).west();
        level.setBlockAndUpdate(back, Blocks.STONE.defaultBlockState());
        BlockPos pos = Game.place(RoboLeg.LASER_ITEM.get(), back, Direction.EAST);
        for (int i = 1; i <= stones; i++) level.setBlockAndUpdate(pos.relative(Direction.EAST, i), Blocks.STONE.defaultBlockState());
        // Five ticks let the engine start and pass its speed on to the drill.
        Game.tick(5);
        return new Rig(pos, (LaserDrillEntity) level.getBlockEntity(pos));
    }

    static FluidStack water(int amount) { return new FluidStack(Fluids.WATER, amount); }

    static int count(LaserDrillEntity drill, Item item) {
        int n = 0;
        // Sums every slot holding the item, since drops may be spread over several stacks.
        for (int i = 0; i < drill.buffer.getContainerSize(); i++)
            if (drill.buffer.getItem(i).is(item)) n += drill.buffer.getItem(i).getCount();
        return n;
    }

    @Test
    void drillTurnedAndPoweredMinesTheRowOneAfterAnotherIntoItsBuffer() {
        Rig rig = rig(3);
        assertTrue(Math.abs(rig.drill().getSpeed()) >= 1, "the engine turns the drill");
        // Sixty ticks of turning with no signal must mine nothing.
        Game.tick(60);
        assertEquals(0, rig.mined(3), "turning but not asked: no mining");
        rig.power();
        int ticks = 0;
        while (rig.mined(3) == 0 && ticks++ < 200) Game.tick(1);
        assertTrue(Game.state(rig.ahead(1)).isAir());
        assertEquals(Blocks.STONE, Game.state(rig.ahead(2)).getBlock(), "one block after another");
        Game.tick(150);
        assertEquals(3, rig.mined(3));
        // Three stones come out as three cobblestone, which the drill pulls into its buffer
        // instead of leaving on the ground.
        assertEquals(3, count(rig.drill(), Items.COBBLESTONE), "the drops are pulled into the buffer");
        for (Direction side : Direction.values()) {
            IItemHandler handler = Game.level().getCapability(Capabilities.ItemHandler.BLOCK, rig.pos(), side);
            // Every side exposes the same nine-slot buffer.
            assertEquals(9, handler.getSlots());
        }
        IItemHandler hopper = Game.level().getCapability(Capabilities.ItemHandler.BLOCK, rig.pos(), Direction.DOWN);
        int slot = 0;
        while (hopper.getStackInSlot(slot).isEmpty()) slot++;
        assertEquals(Items.COBBLESTONE, hopper.extractItem(slot, 64, false).getItem());
        assertEquals(0, count(rig.drill(), Items.COBBLESTONE), "what is pulled out leaves the buffer");
    }

    @Test
    void anAdvancedButtonBoundWithTheKeyAsksTheDrill() {
        Rig rig = rig(1);
        // The button's stone floor sits three blocks south of the drill.
        BlockPos floor = rig.pos().relative(Direction.SOUTH, 3);
        Game.level().setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        BlockPos button = Game.place(RoboLeg.ADVANCED_BUTTON_ITEM.get(), floor, Direction.UP);
        ItemStack key = new ItemStack(RoboLeg.SWITCHING_KEY.get());
        // Binding with the key goes button first, then drill.
        Game.click(button, Direction.UP, key, false);
        Game.click(rig.pos(), Direction.UP, key, false);
        Game.tick(60);
        assertEquals(0, rig.mined(1), "an unpressed button asks nothing");
        Game.click(button, Direction.UP, ItemStack.EMPTY, false);
        Game.tick(25);
        assertTrue(rig.drill().active, "fires while the button is held in");
        // Sixty-five ticks after the press the drill is off again, because the button has popped
        // back out by then.
        Game.tick(40);
        assertFalse(rig.drill().active, "stops once the button is out");
    }

    @Test
    void aPilotHoldingTheDrillsKeyAsksIt() {
        Rig rig = rig(1);
        Minecraft mc = Minecraft.getInstance();
        // `HELD` is the set of keys treated as held down. It is emptied first so no key from an
        // earlier test counts as pressed.
        InputConstants.HELD.clear();
        BlockPos floor = rig.pos().relative(Direction.NORTH, 3).below();
        Game.level().setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        // Yaw 0 faces south, the player's facing when the synchronizer is placed.
        Game.player().setYRot(0);
        BlockPos brain = Game.place(RoboLeg.SYNC_ITEM.get(), floor, Direction.UP);
        ItemStack key = new ItemStack(RoboLeg.SWITCHING_KEY.get());
        Game.click(brain, Direction.UP, key, false);
        Game.click(rig.pos(), Direction.UP, key, false);
        // Moves the player two and a half blocks north of the brain before the menus are opened.
        Game.player().setPos(brain.getX() + 0.5, brain.getY(), brain.getZ() - 2.5);
        Game.tick(5);
        // The binding screen saves key G for the drill's row, as its save button sends it.
        Game.click(brain, Direction.UP, ItemStack.EMPTY, true);
        SyncPackets.Open settings = ((ClientSynchronizer.SettingsScreen) mc.screen).data;
        SyncPackets.ModuleRow row = settings.modules().stream().filter(m -> m.kind().equals("laser")).findFirst().orElseThrow();
        // Sends what the save button would: the laser row bound to key G.
        PacketDistributor.sendToServer(new SyncPackets.ModuleConfigure(settings.brain(), settings.session(), row.id(), "",
                GLFW.GLFW_KEY_G, 0, List.of(GLFW.GLFW_KEY_G)));
        mc.setScreen(null);
        try {
            // An empty-hand click on the brain takes piloting control.
            Game.click(brain, Direction.UP, ItemStack.EMPTY, false);
            Game.tick(40);
            assertFalse(rig.drill().active, "piloted, the key not held");
            InputConstants.HELD.add(GLFW.GLFW_KEY_G);
            Game.tick(25);
            assertTrue(rig.drill().active, "fires while the pilot holds its key");
            InputConstants.HELD.remove(GLFW.GLFW_KEY_G);
            Game.tick(5);
            assertFalse(rig.drill().active);
        } finally {
            InputConstants.HELD.clear();
            ClientControls.stop(true);
        }
    }

    @Test
    void aCancelledBreakIsNotMined() {
        Rig rig = rig(1);
        // Cancels only breaks at the first block in front of the drill.
        Consumer<BlockEvent.BreakEvent> guard = event -> {
            if (event.getPos().equals(rig.ahead(1))) event.setCanceled(true);
        };
        NeoForge.EVENT_BUS.addListener(guard);
        try {
            rig.power();
            Game.tick(150);
        } finally {
            // Unregistered in `finally` so the guard cannot cancel breaks in later tests.
            NeoForge.EVENT_BUS.unregister(guard);
        }
        // With its break cancelled the stone stays, and no cobblestone reaches the buffer.
        assertEquals(Blocks.STONE, Game.state(rig.ahead(1)).getBlock());
        assertEquals(0, count(rig.drill(), Items.COBBLESTONE));
    }

    @Nested
    class Lenses {
        @Test
        void expandingLensMinesThreeByThree() {
            Rig rig = rig(0);
            // The lens is placed on the drill's east face, so it occupies `ahead(1)`.
            Game.place(RoboLeg.EXPANDING_LENS_ITEM.get(), rig.pos(), Direction.EAST);
            BlockPos face = rig.ahead(3);
            // A 3×3 wall three blocks ahead, spanning y and z. Every block in it must be mined.
            for (int y = -1; y <= 1; y++)
                for (int z = -1; z <= 1; z++) Game.level().setBlockAndUpdate(face.offset(0, y, z), Blocks.STONE.defaultBlockState());
            rig.power();
            Game.tick(200);
            for (int y = -1; y <= 1; y++)
                for (int z = -1; z <= 1; z++) assertTrue(Game.state(face.offset(0, y, z)).isAir(), y + "," + z);
            assertEquals(RoboLeg.EXPANDING_LENS.get(), Game.state(rig.ahead(1)).getBlock(), "the lens itself stays");
        }

        @Test
        void rangeLensReaches128() {
            Rig rig = rig(0);
            Game.place(RoboLeg.RANGE_LENS_ITEM.get(), rig.pos(), Direction.EAST);
            // The stone at 120 is well past the plain 32-block range checked in the test below.
            Game.level().setBlockAndUpdate(rig.ahead(120), Blocks.STONE.defaultBlockState());
            rig.power();
            Game.tick(200);
            assertTrue(Game.state(rig.ahead(120)).isAir());
        }

        @Test
        void aLensFacingAnotherWayChangesNothing() {
            Rig rig = rig(0);
            // A lens facing up in the beam's path leaves range at 32 and the beam narrow, so the
            // stone at 40 survives.
            Game.level().setBlockAndUpdate(rig.ahead(1),
                    RoboLeg.RANGE_LENS.get().defaultBlockState().setValue(LaserLensBlock.FACING, Direction.UP));
            Game.level().setBlockAndUpdate(rig.ahead(40), Blocks.STONE.defaultBlockState());
            rig.power();
            Game.tick(200);
            assertEquals(Blocks.STONE, Game.state(rig.ahead(40)).getBlock());
            assertEquals(32, rig.drill().range());
            assertFalse(rig.drill().wide());
        }
    }

    @Nested
    class Heat {
        @Test
        void waterThroughEverySideButTheFrontAndABucketCoolIt() {
            Rig rig = rig(30);
            for (Direction side : Direction.values()) {
                IFluidHandler handler = Game.level().getCapability(Capabilities.FluidHandler.BLOCK, rig.pos(), side);
                // The front is the east side, which exposes no fluid handler. Every other side
                // accepts a simulated 100 mB.
                if (side == Direction.EAST) assertNull(handler, "the front takes no water");
                else assertEquals(100, handler.fill(water(100), IFluidHandler.FluidAction.SIMULATE), side.toString());
            }
            ItemStack bucket = new ItemStack(Items.WATER_BUCKET);
            int buckets = buckets();
            // A water bucket clicked on the drill adds 1000 mB and empties the held stack, and an
            // empty bucket is added to the inventory.
            Game.click(rig.pos(), Direction.UP, bucket, false);
            assertEquals(1000, rig.drill().coolantTank.getFluidAmount());
            assertTrue(bucket.isEmpty());
            assertEquals(buckets + 1, buckets(), "the empty bucket is given back");
            rig.power();
            Game.tick(100);
            assertTrue(rig.drill().active);
            // With coolant in the tank, a hundred ticks of firing leave the heat at zero while the
            // water level falls.
            assertEquals(0, rig.drill().thermal.heat(), "cooled, it does not heat");
            int left = rig.drill().coolantTank.getFluidAmount();
            assertTrue(left < 1000, "and uses the water");
            ItemStack second = new ItemStack(Items.WATER_BUCKET);
            // Part of the water is used, so a second whole bucket is refused. The tank stays
            // unchanged and the bucket stays full.
            Game.click(rig.pos(), Direction.UP, second, false);
            assertEquals(left, rig.drill().coolantTank.getFluidAmount(), "a bucket goes in only whole");
            assertTrue(second.is(Items.WATER_BUCKET));
        }

        @Test
        void runningDryLocksMiningAndVentsSteamUntilCool() {
            // This drill has no coolant, so firing heats it until it overheats.
            Rig rig = rig(30);
            rig.power();
            int ticks = 0;
            while (!rig.drill().thermal.overheated() && ticks++ < 400) Game.tick(1);
            assertTrue(rig.drill().thermal.overheated());
            // The count of mined blocks and steam clouds is snapshotted the moment overheating
            // begins.
            int mined = rig.mined(30);
            int clouds = clouds();
            Game.tick(100);
            assertFalse(rig.drill().active);
            assertEquals(mined, rig.mined(30), "the lock stops mining");
            assertTrue(clouds() > clouds, "and vents steam");
            while (rig.drill().thermal.overheated() && ticks++ < 800) Game.tick(1);
            assertFalse(rig.drill().thermal.overheated());
            // Sixty ticks after cooling there must be more blocks mined than at the lock.
            Game.tick(60);
            assertTrue(rig.mined(30) > mined, "cool again, it mines on");
        }

        private static int buckets() {
            // Counts empty buckets across the main inventory.
            return Game.player().getInventory().items.stream().filter(stack -> stack.is(Items.BUCKET)).mapToInt(ItemStack::getCount).sum();
        }

        private static int clouds() {
            // Counts the CLOUD entries recorded in the level's particle list.
            return (int) Game.level().particles.stream().filter(p -> p.particle() == ParticleTypes.CLOUD).count();
        }
    }

    @Nested
    class Beam {
        @Test
        void looseItemsAlongTheBeamArePulledIntoTheBuffer() {
            Rig rig = rig(0);
            // The stone at 8 ends the beam, so the item at 5 lies inside it.
            Game.level().setBlockAndUpdate(rig.ahead(8), Blocks.STONE.defaultBlockState());
            BlockPos at = rig.ahead(5);
            // Stone under the item so it rests in the beam's row instead of falling out of it.
            Game.level().setBlockAndUpdate(at.below(), Blocks.STONE.defaultBlockState());
            Game.level().addFreshEntity(new ItemEntity(Game.level(), at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.6,
                    new ItemStack(Items.RAW_IRON, 3)));
            rig.power();
            Game.tick(60);
            assertEquals(3, count(rig.drill(), Items.RAW_IRON));
        }

        @Test
        void aCreatureInTheBeamIsHurtAndSetOnFireEvery20Ticks() {
            Rig rig = rig(0);
            Game.level().setBlockAndUpdate(rig.ahead(8), Blocks.STONE.defaultBlockState());
            // A bare living entity with a 0.6 by 1.8 size, starting at 20 health.
            LivingEntity creature = new LivingEntity(new EntityType<>(null, 0.6f, 1.8f), Game.level()) {};
            BlockPos at = rig.ahead(4);
            creature.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
            Game.level().addFreshEntity(creature);
            rig.power();
            int ticks = 0;
            while (creature.getHealth() == 20 && ticks++ < 100) Game.tick(1);
            assertEquals(18, creature.getHealth());
            assertTrue(creature.getRemainingFireTicks() > 0, "set on fire");
            // Nineteen more ticks bring no second hit. The twentieth tick takes health to 16.
            Game.tick(19);
            assertEquals(18, creature.getHealth(), "not again within 20 ticks");
            Game.tick(1);
            assertEquals(16, creature.getHealth());
        }
    }

    @Nested
    class Buffer {
        @Test
        void emptyHandOpensTheBufferAndBreakingDropsIt() {
            Rig rig = rig(0);
            rig.drill().buffer.addItem(new ItemStack(Items.RAW_IRON, 5));
            // Two and a half blocks north of the drill, near enough for the click to open the
            // buffer menu.
            Game.player().setPos(rig.pos().getX() + 0.5, rig.pos().getY(), rig.pos().getZ() - 2.5);
            Game.click(rig.pos(), Direction.UP, ItemStack.EMPTY, false);
            // The buffer opens as a dispenser menu, whose first slot holds the 5 raw iron just
            // added.
            assertInstanceOf(DispenserMenu.class, Game.player().containerMenu);
            assertEquals(5, Game.player().containerMenu.slots.get(0).getItem().getCount());
            Game.player().closeContainer();
            // Broken by the player with drops, the drill spills its 5 raw iron along with its own
            // item.
            Game.level().destroyBlock(rig.pos(), true, Game.player());
            var dropped = Game.level().getEntitiesOfClass(ItemEntity.class, new net.minecraft.world.phys.AABB(rig.pos()).inflate(1));
            assertEquals(5, dropped.stream().filter(e -> e.getItem().is(Items.RAW_IRON)).mapToInt(e -> e.getItem().getCount()).sum());
            assertTrue(dropped.stream().anyMatch(e -> e.getItem().is(RoboLeg.LASER_ITEM.get())), "and the drill itself");
        }
    }

    /** Job 27: what the client draws and plays for a drill, from the update data the server sends it. */
    @Nested
    class Client {
        private final Minecraft mc = Minecraft.getInstance();

        /** The client's copy of a server drill, as the server's packets keep it. */
        private LaserDrillEntity onClient(Rig rig) {
            // Read from the client level, so it holds only what the server's updates carried over.
            return (LaserDrillEntity) mc.level.getBlockEntity(rig.pos());
        }

        /** The drill, what stands in front of it and its engine behind are broken on the server; a tick takes them from the client. */
        private void clear(Rig rig) {
            // Removes the drill, the block in front of it, the module and the controller. One tick
            // then carries the removals to the client.
            for (BlockPos pos : List.of(rig.pos(), rig.ahead(1), rig.pos().north(), rig.pos().relative(Direction.NORTH, 2)))
                Game.level().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            Game.tick(1);
        }

        /** Vertices one frame draws, all told and of the beam's render type. */
        private int[] frame() {
            var drawn = mc.renderBuffers().bufferSource().drawn;
            // Snapshots the running counts, then renders one full frame and returns what that
            // frame added, both overall and for the beam's render type.
            int all = drawn.values().stream().mapToInt(Integer::intValue).sum(), beam = drawn.getOrDefault(LaserBeamRenderer.effect(), 0);
            mc.gameRenderer.render(mc.getTimer());
            return new int[] {drawn.values().stream().mapToInt(Integer::intValue).sum() - all,
                    drawn.getOrDefault(LaserBeamRenderer.effect(), 0) - beam};
        }

        /** The lens art is a blank placeholder, so each standalone lens model gets one quad to draw. */
        private final List<ModelResourceLocation> lensModels = List.of(false, true).stream().flatMap(range -> List.of(false, true)
                .stream().map(glass -> ModelResourceLocation.standalone(LaserLensRenderer.modelId(range, glass)))).toList();

        @BeforeEach
        void lensModels() {
            // A quad of 32 zero ints with no sprite is enough for the renderer to emit four
            // vertices.
            BakedQuad quad = new BakedQuad(new int[32], -1, Direction.NORTH, null, true);
            for (ModelResourceLocation id : lensModels)
                mc.getModelManager().models.put(id, new SimpleBakedModel(List.of(quad), Map.of(), null));
        }

        @AfterEach
        void noLensModels() { lensModels.forEach(mc.getModelManager().models::remove); }

        private static <E extends BlockEntity> int draw(E blockEntity) {
            MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
            // This assumes the block entity has a renderer. It draws at partial tick 0 with
            // full-bright light.
            Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(blockEntity)
                    .render(blockEntity, 0, new PoseStack(), buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            buffers.endBatch();
            return buffers.drawn.values().stream().mapToInt(Integer::intValue).sum();
        }

        @Test
        void drillBeamWideBeamAndLensDraw() {
            // Nothing ahead to mine, so the beam keeps its full length from frame to frame.
            Rig rig = rig(0);
            LaserDrillEntity drill = onClient(rig);
            // Stands three blocks west of the drill, so the drill and its eastward beam are in
            // view.
            mc.player.setPos(rig.pos().getX() - 3, rig.pos().getY(), rig.pos().getZ() + 0.5);
            rig.power();
            Game.tick(30);
            assertTrue(draw(drill) > 0, "the drill");
            // With the flames of the rig's engine, which are drawn in the beam's render type too.
            int beam = frame()[1];
            // Placing a lens and ticking once must set the client copy to wide.
            Game.place(RoboLeg.EXPANDING_LENS_ITEM.get(), rig.pos(), Direction.EAST);
            Game.tick(1);
            assertTrue(drill.wide());
            int[] withLens = frame();
            assertTrue(withLens[1] > beam, "the wide beam adds to the beam");
            // With the lens removed the whole frame draws fewer vertices, which shows the lens in
            // front was being drawn.
            Game.level().setBlockAndUpdate(rig.ahead(1), Blocks.AIR.defaultBlockState());
            Game.tick(1);
            assertTrue(withLens[0] > frame()[0], "the lens in front draws");
            clear(rig);
            // `clear` also removes the engine, whose flames share the beam's render type, so the
            // frame must draw nothing of that type.
            assertEquals(0, frame()[1], "no drill, no beam");
        }

        @Test
        void lensItemRendererDrawsBothLenses() {
            for (Item lens : new Item[] {RoboLeg.EXPANDING_LENS_ITEM.get(), RoboLeg.RANGE_LENS_ITEM.get()}) {
                MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
                IClientItemExtensions.of(lens).getCustomRenderer().renderByItem(new ItemStack(lens), ItemDisplayContext.GUI,
                        new PoseStack(), buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                buffers.endBatch();
                // Each lens item draws two one-quad models, body and glass, for 2 × 4 = 8
                // vertices.
                assertEquals(8, buffers.drawn.values().stream().mapToInt(Integer::intValue).sum(), "body and glass of " + lens);
            }
        }

        @Test
        void laserSoundStartsLoopsAndStops() {
            Rig rig = rig(0);
            // A stone at 6 gives the drill something to mine while its sound runs.
            Game.level().setBlockAndUpdate(rig.ahead(6), Blocks.STONE.defaultBlockState());
            LaserDrillEntity drill = onClient(rig);
            var played = mc.getSoundManager().played;
            // Only sounds played after this index are examined.
            int from = played.size();
            BlockPos lever = rig.power();
            for (int i = 0; i < 40; i++) step();
            // The drill's own sounds, not its engine's.
            var started = played.subList(from, played.size()).stream().filter(s -> s.getX() == drill.worldCenter().x).toList();
            assertEquals(SoundEvents.BEACON_ACTIVATE, started.get(0).getSound(), "start");
            SoundInstance loop = started.stream().filter(SoundInstance::isLooping).findFirst().orElseThrow();
            assertEquals(RoboLeg.LASER_LOOP.get(), loop.getSound());
            assertTrue(mc.getSoundManager().isActive(loop), "loops while firing");
            // A second click switches the lever off, which must end the loop and play the stop
            // sound.
            Game.click(lever, Direction.UP, ItemStack.EMPTY, false);
            for (int i = 0; i < 3; i++) step();
            assertFalse(mc.getSoundManager().isActive(loop), "the loop ends");
            assertEquals(SoundEvents.BEACON_DEACTIVATE, played.stream().filter(s -> s.getX() == drill.worldCenter().x)
                    .reduce((first, last) -> last).orElseThrow().getSound(), "stop");
            clear(rig);
        }

        private void step() {
            // Ticks the server and then the client, so the client's sound manager acts on each
            // update the server sends.
            Game.tick(1);
            mc.tick();
        }
    }
}

/*
 * Integration tests for item and fluid hoses: each test builds a rig in a fresh patch of the
 * shared level, links the two hose ends with wrench clicks, ticks the game and checks what moved,
 * the chat replies and the persisted pick on the player. Rigs are built by items() or fluids(),
 * and their link() wrenches the ends in a fixed order, because the first pick becomes the source
 * or inlet. Because the pick lives in the player's persistent data across tests, every rig clears
 * it first. Client tests read synced copies through Game.sent and count drawn vertices.
 */
package dev.vellator.roboleg;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.auger_shaft.AugerShaftBlockEntity;
import dev.simulated_team.simulated.index.SimBlocks;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** Jobs 28-30: item and fluid hoses, linked with the wrench, moving items and fluid by speed, and drawn. */
class HoseJobTest {

    /** A creative motor at pos turning at rpm, its shaft on the facing side. */
    static void motor(BlockPos pos, Direction facing, int rpm) {
        // The block must be set before its block entity is fetched and cast; the speed is written
        // straight into the motor's generated value.
        Game.level().setBlockAndUpdate(pos, AllBlocks.CREATIVE_MOTOR.get().defaultBlockState().setValue(DirectionalKineticBlock.FACING, facing));
        ((CreativeMotorBlockEntity) Game.level().getBlockEntity(pos)).generatedSpeed.setValue(rpm);
    }

    /** A player who has picked no hose end yet. */
    static void freshHands() {
        // Without this a pick left by an earlier test would become the first end of the next link.
        Game.player().getPersistentData().remove("RoboLegHoseA");
        Game.player().getPersistentData().remove("FluidHoseA");
    }

    static int count(Container container) {
        int n = 0;
        // Empty slots hold empty stacks, which add nothing.
        for (int i = 0; i < container.getContainerSize(); i++) n += container.getItem(i).getCount();
        return n;
    }

    static String goggles(BlockEntity hose) {
        List<Component> lines = new ArrayList<>();
        // Anything that is not an item hose is cast to a fluid hose, so other block entities fail
        // here.
        if (hose instanceof ItemHoseEntity item) item.addToTooltip(lines, false);
        else ((FluidHoseEntity) hose).addToTooltip(lines, false);
        // Lines are stripped and joined so tests can search the whole tooltip with contains.
        return String.join("\n", lines.stream().map(Component::getString).map(String::strip).toList());
    }

    /** A motor turning an auger shaft at 64 rpm with an item hose on top; a barrel `gap` blocks east with a hose on top. */
    record ItemRig(BlockPos source, BlockPos partner, AugerShaftBlockEntity auger, Container barrel) {
        /**
         * Looked up anew each call, so a broken or replaced hose shows as a fresh read.
         */
        ItemHoseEntity hose(BlockPos pos) { return (ItemHoseEntity) Game.level().getBlockEntity(pos); }

        void link() {
            // Source first, then partner: the first pick becomes the source end.
            Game.wrench(source, Direction.UP, false);
            Game.wrench(partner, Direction.UP, false);
        }
    }

    static ItemRig items(int gap) {
        ServerLevel level = Game.level();
        BlockPos o = Game.area();
        freshHands();
        motor(o, Direction.UP, 64);
        BlockPos auger = o.above();
        level.setBlockAndUpdate(auger, SimBlocks.AUGER_SHAFT.get().defaultBlockState().setValue(RotatedPillarKineticBlock.AXIS, Direction.Axis.Y));
        // With gap 5 the barrel is five blocks east of the auger at the same height, so the two
        // hoses on top are also five apart.
        BlockPos barrel = auger.relative(Direction.EAST, gap);
        level.setBlockAndUpdate(barrel, Blocks.BARREL.defaultBlockState());
        BlockPos a = Game.place(RoboLeg.HOSE_ITEM.get(), auger, Direction.UP);
        BlockPos b = Game.place(RoboLeg.HOSE_ITEM.get(), barrel, Direction.UP);
        // The auger and barrel are returned so tests can stock the auger and count what reaches
        // the barrel.
        return new ItemRig(a, b, (AugerShaftBlockEntity) level.getBlockEntity(auger), (Container) level.getBlockEntity(barrel));
    }

    /**
     * Two engine controllers used as water tanks, `gap` blocks apart; a motor turns the first as a gearbox at 64 rpm. A fluid
     * hose sits on the east face of each.
     */
    record FluidRig(BlockPos first, BlockPos second, IFluidHandler firstTank, IFluidHandler secondTank) {
        FluidHoseEntity hose(BlockPos pos) { return (FluidHoseEntity) Game.level().getBlockEntity(pos); }

        void link() {
            Game.wrench(first, Direction.EAST, false);
            Game.wrench(second, Direction.EAST, false);
        }
    }

    static FluidRig fluids(int gap) {
        ServerLevel level = Game.level();
        BlockPos o = Game.area();
        freshHands();
        motor(o, Direction.EAST, 64);
        // The second controller lies gap blocks south of the first; only the first is driven by
        // the motor.
        BlockPos e1 = o.relative(Direction.EAST), e2 = e1.relative(Direction.SOUTH, gap);
        level.setBlockAndUpdate(e1, RoboLeg.ENGINE_CONTROLLER.get().defaultBlockState());
        level.setBlockAndUpdate(e2, RoboLeg.ENGINE_CONTROLLER.get().defaultBlockState());
        IFluidHandler t1 = level.getCapability(Capabilities.FluidHandler.BLOCK, e1, null);
        // Only the first tank starts full, with 1000 mB, so any water in the second arrived by
        // hose.
        t1.fill(new FluidStack(Fluids.WATER, 1000), FluidAction.EXECUTE);
        BlockPos a = Game.place(RoboLeg.FLUID_HOSE_ITEM.get(), e1, Direction.EAST);
        BlockPos b = Game.place(RoboLeg.FLUID_HOSE_ITEM.get(), e2, Direction.EAST);
        // The tank handlers are queried with a null side and kept for later reads.
        return new FluidRig(a, b, t1, level.getCapability(Capabilities.FluidHandler.BLOCK, e2, null));
    }

    @Nested
    class ItemHose {
        @Test
        void wrenchedHosesLinkAndTurningMovesItemsFromTheAugerToTheBarrelAtTheSpeedsRate() {
            ItemRig r = items(5);
            // Wrenched one at a time here to check the reply after each pick.
            Game.wrench(r.source, Direction.UP, false);
            assertEquals("Hose end selected: use it on another hose", Game.lastMessage());
            assertTrue(Game.player().getPersistentData().hasUUID("RoboLegHoseA"), "the first pick is kept on the player");
            Game.wrench(r.partner, Direction.UP, false);
            assertEquals("Hoses connected", Game.lastMessage());
            assertFalse(Game.player().getPersistentData().contains("RoboLegHoseA"));
            ItemHoseEntity source = r.hose(r.source);
            assertSame(r.hose(r.partner), source.partner());
            assertTrue(source.isSource());
            // 3 items in the auger's inventory and 20 in its actor inventory make 23 in all.
            r.auger.inventory.setItem(0, new ItemStack(Items.COBBLESTONE, 3));
            r.auger.actorInventory.setItem(0, new ItemStack(Items.COBBLESTONE, 20));
            Game.tick(20);
            assertEquals(64, source.getSpeed());
            // 20 ticks at one item per two ticks gives 10, leaving 23 - 10 = 13 in the auger.
            assertEquals(10, count(r.barrel), "64 rpm moves an item every other tick");
            assertEquals(13, count(r.auger.inventory) + count(r.auger.actorInventory));
        }

        @Test
        void outOfRangeItSaysSoAndKeepsTheFirstPick() {
            ItemRig r = items(5);
            // Forty blocks east of the partner, forty-five from the source, so out of reach.
            BlockPos far = r.partner.relative(Direction.EAST, 40);
            // The barrel goes below so the hose placed on top of it lands at far.
            Game.level().setBlockAndUpdate(far.below(), Blocks.BARREL.defaultBlockState());
            Game.place(RoboLeg.HOSE_ITEM.get(), far.below(), Direction.UP);
            Game.wrench(r.source, Direction.UP, false);
            Game.wrench(far, Direction.UP, false);
            assertEquals("The other hose end is too far away", Game.lastMessage());
            assertFalse(r.hose(far).linked());
            // The source is not picked again; the pick kept from before is used.
            Game.wrench(r.partner, Direction.UP, false);
            assertEquals("Hoses connected", Game.lastMessage(), "the kept pick links to the next hose in range");
            assertSame(r.hose(r.partner), r.hose(r.source).partner());
        }

        @Test
        void sneakWrenchUnlinksBothEndsAndItemsStop() {
            ItemRig r = items(5);
            r.link();
            // The sneak click goes to the end picked second, yet both ends come undone.
            Game.wrench(r.partner, Direction.UP, true);
            assertEquals("Hose disconnected", Game.lastMessage());
            assertFalse(r.hose(r.source).linked());
            assertFalse(r.hose(r.partner).linked());
            assertNotNull(Game.level().getBlockEntity(r.partner), "a linked hose is unlinked, not picked up");
            // Stock is added only after unlinking, so an empty barrel shows the flow stopped.
            r.auger.actorInventory.setItem(0, new ItemStack(Items.COBBLESTONE, 20));
            Game.tick(10);
            assertEquals(0, count(r.barrel));
        }

        @Test
        void idleTurningBanksAtMost64ItemsAndStoppingDropsTheBank() {
            ItemRig r = items(5);
            r.link();
            // Two hundred idle ticks let the link bank transfers with nothing to send.
            Game.tick(200);
            // Nine stacks of 16 give 144 items, more than the bank can release at once.
            for (int i = 0; i < 9; i++) r.auger.actorInventory.setItem(i, new ItemStack(Items.COBBLESTONE, 16));
            Game.tick(1);
            // One tick moves exactly the banked 64.
            assertEquals(64, count(r.barrel));
            // The source hose is above the auger, which is above the motor, so two blocks down is
            // the motor.
            BlockPos motor = r.source.below(2);
            ((CreativeMotorBlockEntity) Game.level().getBlockEntity(motor)).generatedSpeed.setValue(0);
            // One stopped tick is enough to drop the bank.
            Game.tick(1);
            ((CreativeMotorBlockEntity) Game.level().getBlockEntity(motor)).generatedSpeed.setValue(64);
            Game.tick(1);
            assertEquals(64, count(r.barrel), "the bank is gone, half an item is owed");
            Game.tick(1);
            // Back at 64 rpm the first tick owes half an item and the second delivers it, so 65.
            assertEquals(65, count(r.barrel));
        }

        @Test
        void breakingAHoseDropsWhatItHoldsAndUnlinksItsPartner() {
            ItemRig r = items(5);
            r.link();
            // A hose saved while an item was still on its way comes back holding it.
            ItemHoseEntity hose = r.hose(r.source);
            var registries = Game.level().registryAccess();
            CompoundTag saved = hose.saveWithFullMetadata(registries);
            // A pending stack is written into the saved tag and loaded back, so the hose holds 5
            // cobblestone without a transfer ever running.
            saved.put("HosePending", new ItemStack(Items.COBBLESTONE, 5).saveOptional(registries));
            hose.loadWithComponents(saved, registries);
            Game.level().destroyBlock(r.source, true, Game.player());
            // Grown by one block to catch drops scattered around the broken block.
            List<ItemEntity> drops = Game.level().getEntitiesOfClass(ItemEntity.class, new AABB(r.source).inflate(1));
            assertEquals(5, drops.stream().filter(e -> e.getItem().is(Items.COBBLESTONE)).mapToInt(e -> e.getItem().getCount()).sum());
            assertTrue(drops.stream().anyMatch(e -> e.getItem().is(RoboLeg.HOSE_ITEM.get())));
            assertFalse(r.hose(r.partner).linked());
        }
    }

    @Nested
    class FluidHose {
        @Test
        void wrenchLinkedHosesPumpFromInletToOutletAndAWrenchSwapsThem() {
            FluidRig r = fluids(6);
            // First pick is the first tank's hose, so it becomes the inlet.
            r.link();
            assertEquals("Fluid hoses connected", Game.lastMessage());
            assertFalse(r.hose(r.first).outlet());
            assertTrue(r.hose(r.second).outlet(), "the second pick becomes the outlet");
            Game.tick(10);
            // 10 ticks at 32 mB is 320 mB, leaving 1000 - 320 = 680 in the first tank.
            assertEquals(320, r.secondTank.getFluidInTank(0).getAmount(), "64 rpm pumps 32 mB a tick");
            assertEquals(680, r.firstTank.getFluidInTank(0).getAmount());
            // A plain wrench on a linked end swaps inlet and outlet instead of picking.
            Game.wrench(r.first, Direction.EAST, false);
            assertTrue(r.hose(r.first).outlet());
            assertFalse(r.hose(r.second).outlet());
            Game.tick(5);
            // Five ticks back at 32 mB take 160 from the 320, leaving 160.
            assertEquals(160, r.secondTank.getFluidInTank(0).getAmount(), "it flows back");
        }

        @Test
        void sneakWrenchUnlinksAndThePumpingStops() {
            FluidRig r = fluids(6);
            r.link();
            // Sneak-wrenching the second end unlinks both, and nothing was pumped before, so the
            // second tank stays at 0.
            Game.wrench(r.second, Direction.EAST, true);
            assertEquals("Hose disconnected", Game.lastMessage());
            assertFalse(r.hose(r.first).linked());
            assertFalse(r.hose(r.second).linked());
            Game.tick(10);
            assertEquals(0, r.secondTank.getFluidInTank(0).getAmount());
        }

        @Test
        void theFluidCapabilityAnswersOnTheBackFaceByDirection() {
            FluidRig r = fluids(6);
            // The second tank is filled too, so the outlet's side has no room for more.
            r.secondTank.fill(new FluidStack(Fluids.WATER, 1000), FluidAction.EXECUTE);
            r.link();
            Game.tick(3);
            ServerLevel level = Game.level();
            for (Direction side : Direction.values())
                if (side != Direction.WEST) assertNull(level.getCapability(Capabilities.FluidHandler.BLOCK, r.first, side), side.toString());
            IFluidHandler inlet = level.getCapability(Capabilities.FluidHandler.BLOCK, r.first, Direction.WEST);
            // A null side gets the same handler as the back face.
            assertSame(inlet, level.getCapability(Capabilities.FluidHandler.BLOCK, r.first, null));
            assertEquals(100, inlet.fill(new FluidStack(Fluids.WATER, 100), FluidAction.SIMULATE), "an inlet takes fluid");
            assertTrue(inlet.drain(100, FluidAction.EXECUTE).isEmpty(), "but gives none");
            IFluidHandler outlet = level.getCapability(Capabilities.FluidHandler.BLOCK, r.second, Direction.WEST);
            assertEquals(0, outlet.fill(new FluidStack(Fluids.WATER, 100), FluidAction.SIMULATE), "an outlet takes none");
            assertEquals(32, outlet.drain(32, FluidAction.EXECUTE).getAmount(), "and gives what its full tank left it");
        }

        @Test
        void linkingBeyond32BlocksSaysSo() {
            // Thirty-three blocks between hoses, one past the 32-block reach.
            FluidRig r = fluids(33);
            r.link();
            assertEquals("The other fluid hose is too far away", Game.lastMessage());
            assertFalse(r.hose(r.first).linked());
        }

        @Test
        void aLinkStretchedBeyond32BlocksSnaps() {
            FluidRig r = fluids(6);
            // The second tank and its hose ride on a sub-level.
            BlockPos deck = r.second.below();
            Game.level().setBlockAndUpdate(deck, Blocks.STONE.defaultBlockState());
            // The raft takes the deck, the second controller west of its hose, and the hose
            // itself.
            ServerSubLevel raft = SubLevelContainer.getContainer(Game.level()).assemble(deck, List.of(deck, r.second.west(), r.second));
            // The hose moves into the plot by the same offset as the deck, so its new position is
            // found from the plot centre at deck height.
            BlockPos moved = r.second.offset(raft.getPlot().center(deck.getY()).subtract(deck));
            Game.wrench(r.first, Direction.EAST, false);
            Game.wrench(moved, Direction.EAST, false);
            assertEquals("Fluid hoses connected", Game.lastMessage());
            // The raft is pushed 40 blocks along z, stretching the link past 32.
            raft.logicalPose().position().add(0, 0, 40);
            // Sounds heard before the tick are skipped so only the snap of this tick is searched.
            int before = Game.level().sounds.size();
            Game.tick(1);
            assertFalse(r.hose(r.first).linked());
            assertTrue(Game.level().sounds.subList(before, Game.level().sounds.size()).stream()
                    .anyMatch(s -> s.sound() == SoundEvents.LEASH_KNOT_BREAK));
        }
    }

    @Test
    void levelUnloadDropsThePerLevelHoseRegistries() {
        // A level of its own, so the blocks at the origin meet nothing else and the unload touches
        // only it.
        ServerLevel level = new ServerLevel(Game.level().getServer());
        freshHands();
        BlockPos o = new BlockPos(0, 64, 0);
        level.setBlockAndUpdate(o, RoboLeg.HOSE.get().defaultBlockState());
        level.setBlockAndUpdate(o.offset(0, 4, 0), RoboLeg.HOSE.get().defaultBlockState());
        level.setBlockAndUpdate(o.west(), RoboLeg.FLUID_HOSE.get().defaultBlockState());
        level.setBlockAndUpdate(o.offset(-1, 4, 0), RoboLeg.FLUID_HOSE.get().defaultBlockState());
        ItemHoseEntity item = (ItemHoseEntity) level.getBlockEntity(o);
        FluidHoseEntity fluid = (FluidHoseEntity) level.getBlockEntity(o.west());
        // Selecting two hoses of a kind in turn with the same player links them, as two wrench
        // clicks would.
        item.select(Game.player());
        ((ItemHoseEntity) level.getBlockEntity(o.offset(0, 4, 0))).select(Game.player());
        fluid.select(Game.player());
        ((FluidHoseEntity) level.getBlockEntity(o.offset(-1, 4, 0))).select(Game.player());
        assertNotNull(item.partner());
        assertNotNull(fluid.partner());
        // After the unload, partner() turns null for both kinds, so it depends on the registry
        // kept for the level.
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        assertNull(item.partner(), "the item hose registry of the level is gone");
        assertNull(fluid.partner(), "and the fluid hose one");
    }

    @Nested
    class Client {
        static int drawn(BlockEntity be) {
            var buffers = new MultiBufferSource.BufferSource();
            // Renders once into a fresh buffer and ends the batch so every vertex is counted.
            Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(be).render(be, 0, new PoseStack(), buffers, 0xF000F0, 0);
            buffers.endBatch();
            // The counts are vertices, so each side of a segment adds a quad of 4.
            return buffers.drawn.values().stream().mapToInt(Integer::intValue).sum();
        }

        @Test
        void bothRenderersDrawTheHoseBetweenLinkedEnds() {
            ItemRig i = items(5);
            i.link();
            // Each sent call ticks once, so the partner is read one tick after the source.
            ItemHoseEntity source = (ItemHoseEntity) Game.sent(i.source), partner = (ItemHoseEntity) Game.sent(i.partner);
            int rings = source.renderSegments(0);
            assertEquals(11, rings, "five blocks apart: eleven segments, synced to the client");
            // Eleven segments times the mid model's sides times 4 vertices.
            assertEquals(rings * new HoseMidModel().sides.size() * 4, drawn(source));
            assertEquals(0, drawn(partner), "the hose is drawn once, from the source");

            FluidRig f = fluids(6);
            f.link();
            FluidHoseEntity owner = (FluidHoseEntity) Game.sent(f.first), other = (FluidHoseEntity) Game.sent(f.second);
            // The other end draws only its pump, so taking that from the owner's total leaves the
            // hose's vertices.
            int pump = drawn(other);
            assertTrue(pump > 0, "each end draws its pump");
            assertEquals(owner.renderSegments(0) * new HoseMidModel("fluid_hose_mid").sides.size() * 4, drawn(owner) - pump);
        }

        @Test
        void gogglesShowTheLinkAndTheDirection() {
            ItemRig i = items(5);
            assertTrue(goggles(i.hose(i.source)).contains("Not linked"));
            i.link();
            assertTrue(goggles(i.hose(i.source)).contains("Hose end A"));
            assertTrue(goggles(i.hose(i.partner)).contains("Hose end B"));
            FluidRig f = fluids(6);
            f.link();
            // One tick runs before the tooltips are read.
            Game.tick(1);
            String inlet = goggles(f.hose(f.first)), outlet = goggles(f.hose(f.second));
            assertTrue(inlet.contains("Hose end A") && inlet.contains("Inlet"), inlet);
            // The outlet's tooltip shows its amount against a capacity of 1000 mB.
            assertTrue(outlet.contains("Hose end B") && outlet.contains("Outlet") && outlet.contains("0 / 1000 mB"), outlet);
        }
    }
}

/*
 * Checks that, while a pilot steers a hull from a seat on a turret the hull carries, the rendered
 * camera is oriented by the hull's pose and not by the turning seat. It also checks that the seat
 * takes over the view again once the session ends. The test builds the scene on the server and
 * seats matching players on both server and client. It renders frames between server ticks, then
 * compares the camera's look vector with the player's own look carried through each body's
 * orientation. The fields and leave() restore all the client and server state the test changes.
 */
package dev.vellator.roboleg;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.joml.AxisAngle4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 36, second half: while piloting, the view turns with the pilot's hull, not with the seat that carries the pilot. */
class PilotViewTest {
    /**
     * Every seat entity made by chair, on either side, in creation order: the server seat first,
     * the client seat second. The final assertions rely on that order.
     */
    private final List<Entity> chairs = new ArrayList<>();
    /**
     * Both players' yaws from before the test, so leave can turn them back after the test sets its
     * own.
     */
    private final float yaw = Game.player().getYRot(), clientYaw = Minecraft.getInstance().player.getYRot();

    /** Leaves no session, seat or turned player behind for the tests that follow. */
    @AfterEach
    void leave() {
        // Ends any piloting session still open, including when an assertion failed midway.
        ClientControls.stop(true);
        // Drops the key the test adds as held, so a later test does not see it still pressed.
        InputConstants.HELD.clear();
        Minecraft.getInstance().options.hideGui = false;
        Minecraft.getInstance().player.stopRiding();
        Game.player().stopRiding();
        // The seats are discarded only after both riders have dismounted.
        chairs.forEach(Entity::discard);
        Game.player().setYRot(yaw);
        Minecraft.getInstance().player.setYRot(clientYaw);
    }

    private static CreativeMotorBlockEntity motor(BlockPos pos, Direction shaft) {
        Game.level().setBlockAndUpdate(pos, AllBlocks.CREATIVE_MOTOR.get().defaultBlockState().setValue(CreativeMotorBlock.FACING, shaft));
        CreativeMotorBlockEntity motor = (CreativeMotorBlockEntity) Game.level().getBlockEntity(pos);
        // A fixed speed of 64 so the shaft turns; the cast relies on the block set above having
        // created its block entity.
        motor.generatedSpeed.setValue(64);
        return motor;
    }

    /** A seat for a rider at {@code at}: a plain entity standing in for the seat the game spawns. */
    private void chair(Level level, Vec3 at, Entity rider) {
        // An anonymous subclass because Entity is abstract; the item type only supplies it a
        // registered type.
        Entity chair = new Entity(EntityType.ITEM, level) {};
        chair.setPos(at);
        level.addFreshEntity(chair);
        rider.startRiding(chair);
        // Kept so leave can discard it; the order of calls decides which index holds the client
        // seat.
        chairs.add(chair);
    }

    private static void frame() {
        // One full render pass, which is where the camera takes its orientation for the frame, so
        // the assertions read the camera only after calling this.
        Minecraft.getInstance().gameRenderer.render(Minecraft.getInstance().getTimer());
    }

    /** Where the rendered camera looks, against the pilot's own look carried out of {@code frame}. */
    private static double offBy(SubLevel frame) {
        Vec3 own = Minecraft.getInstance().player.getViewVector(1);
        Vector3d expected = frame.logicalPose().orientation().transform(new Vector3d(own.x, own.y, own.z));
        var look = Minecraft.getInstance().gameRenderer.getMainCamera().getLookVector();
        // Both vectors have unit length, so 0 means the same direction and a distance of 1 is a 60
        // degree gap; a 90 degree gap gives about 1.41.
        return expected.distance(look.x(), look.y(), look.z());
    }

    @Test
    void pilotInATurretOnAHullSeesThroughTheHullWhileTheTurretTurnsUnderThem() {
        BlockPos base = Game.area();
        // A 9 by 10 stone floor one block below base, under the player, the synchronizer and the
        // hull.
        for (int x = -4; x <= 4; x++)
            for (int z = -5; z <= 4; z++) Game.level().setBlockAndUpdate(base.offset(x, -1, z), Blocks.STONE.defaultBlockState());
        ServerPlayer player = Game.player();
        // Yaw 180 faces north, toward the hull three blocks away; the client player is then put in
        // the same place so both sides agree.
        player.moveTo(base.getX() + 0.5, base.getY(), base.getZ() + 3.5, 180, 0);
        Minecraft mc = Minecraft.getInstance();
        mc.player.moveTo(player.getX(), player.getY(), player.getZ(), 180, 0);

        // The synchronizer on the ground, turned by a motor.
        Game.place(RoboLeg.SYNC_ITEM.get(), base.below(), Direction.UP);
        motor(base.relative(Direction.NORTH), Direction.SOUTH);
        // The hull: a motor turning a turret, facing north, that carries a block; the hull stands turned and rolled.
        BlockPos drive = base.offset(0, 0, -3);
        motor(drive, Direction.UP);
        BlockPos turret = Game.place(RoboLeg.TURRET_ITEM.get(), drive, Direction.UP);
        Game.level().setBlockAndUpdate(turret.above(), Blocks.STONE.defaultBlockState());
        var server = SubLevelContainer.getContainer(Game.level());
        ServerSubLevel hull = server.assemble(drive, List.of(drive, turret, turret.above()));
        // The pose is changed in place, 30 degrees about Y and then 15 about Z, so the hull's axes
        // differ from the world's in both yaw and roll; updatePose then hands the new pose to the
        // physics system.
        hull.logicalPose().orientation().rotationY(Math.toRadians(30)).rotateZ(Math.toRadians(15));
        server.physicsSystem().updatePose(hull);
        // After assembly the blocks live in the hull's plot, so the turret position is shifted by
        // the plot center's offset from drive.
        turret = turret.offset(hull.getPlot().center(drive.getY()).subtract(drive));
        Game.click(turret, Direction.NORTH, ItemStack.EMPTY, false);
        Game.tick(1);
        TurretBearingEntity bearing = (TurretBearingEntity) Game.level().getBlockEntity(turret);
        assertTrue(bearing.isAssembled());
        // The body holding the bearing's plate, which the bearing turns and which carries the
        // seat.
        ServerSubLevel seat = (ServerSubLevel) Sable.HELPER.getContaining(Game.level(), bearing.getPlatePos());
        ItemStack key = new ItemStack(RoboLeg.SWITCHING_KEY.get());
        // The same key used on base and then on the turret links the two before piloting begins.
        Game.click(base, Direction.UP, key, false);
        Game.click(turret, Direction.UP, key, false);
        Game.tick(2);

        // The pilot sits on the turret, on the server and in the client's copies of both bodies.
        Vec3 sitting = Vec3.atCenterOf(bearing.getPlatePos().above());
        // The server seat is made first, so chairs.get(0) is the server seat and chairs.get(1) the
        // client one.
        chair(Game.level(), sitting, player);
        Game.tick(1);
        chair(mc.level, sitting, mc.player);

        // F1: the level stages of a piloted frame would otherwise reach the laser marker's direct GL call.
        mc.options.hideGui = true;
        Game.click(base, Direction.UP, ItemStack.EMPTY, false);
        assertTrue(ClientControls.active(), "the pilot took control");
        // A few frames and ticks let the session and the client copies settle before the aim
        // changes.
        for (int i = 0; i < 4; i++) {
            frame();
            Game.tick(1);
        }
        // Looking west in the hull's frame: the turret turns a quarter turn under the pilot.
        mc.player.setYRot(90);
        // Setting the previous yaw too keeps the partial-tick blend from sweeping between the old
        // yaw and 90; yaw 90 faces west.
        mc.player.yRotO = 90;
        for (int i = 0; i < 30; i++) {
            frame();
            Game.tick(1);
        }
        // The seat's rotation relative to the hull, the hull's inverse times the seat, so the
        // hull's own 30 and 15 degree pose cancels out.
        Quaterniond turn = new Quaterniond(hull.logicalPose().orientation()).conjugate().mul(seat.logicalPose().orientation());
        assertEquals(90, Math.toDegrees(new AxisAngle4d(turn).angle), 3, "the turret turned the seat toward the aim");
        frame();
        SubLevel clientHull = SubLevelContainer.getContainer(mc.level).getSubLevel(hull.getUniqueId());
        SubLevel clientSeat = SubLevelContainer.getContainer(mc.level).getSubLevel(seat.getUniqueId());
        assertEquals(0, offBy(clientHull), 1e-3, "the view is turned by the hull, through PilotView");
        // A quarter turn between seat and hull puts the seat's prediction about 1.41 off, well
        // past 1.
        assertTrue(offBy(clientSeat) > 1, "and not by the turning seat");

        // Key code 256, the Escape key named in the next assertion's message, is added to the held
        // set.
        InputConstants.HELD.add(256);
        Game.tick(1);
        assertFalse(ClientControls.active(), "Escape ended the session");
        assertSame(mc.player.getVehicle(), chairs.get(1), "the pilot still sits in the turret");
        frame();
        assertEquals(0, offBy(clientSeat), 1e-3, "without piloting, the seat turns the view as Sable does");
    }
}

/*
 * Builds a Ponder tutorial scene step by step. build reveals parts of a prepared 9×9 scene,
 * overlays input hints and outlines, and pauses between steps. Two helpers keep the timing even:
 * caption shows keyframed text pointed at a block and then idles 10 ticks longer than the text
 * lasts, and click shows a right-click hint above a block, optionally with an item or while
 * sneaking. The position constants place the leg in the column x=4, z=4, with the computer at y=6
 * and the foot at y=1, and the captions point at them. Near the end, the scene binds the
 * computer's block entity to the synchronizer's through ModuleNetwork inside the scene world.
 */
package dev.vellator.roboleg;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.InputElementBuilder;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Ponder scene teaching how to build a leg out of blocks. */
final class BlockLegPonderScene {

    /**
     * Only static methods are used, so instances are never made.
     */
    private BlockLegPonderScene() {}

    // positions of the leg's parts in the scene
    static final BlockPos COMPUTER = new BlockPos(4, 6, 4);
    static final BlockPos HIP = new BlockPos(4, 5, 4);
    static final BlockPos KNEE = new BlockPos(4, 3, 4);
    static final BlockPos FOOT = new BlockPos(4, 1, 4);

    static final BlockPos BEARING = new BlockPos(1, 1, 3);
    static final BlockPos BALL = new BlockPos(1, 1, 5);
    static final BlockPos SYNC = new BlockPos(5, 8, 5);

    private static void caption(CreateSceneBuilder scene, int ticks, String text, BlockPos target) {
        scene.overlay().showText(ticks)
                .text(text)
                .pointAt(target.getCenter())
                .placeNearTarget()
                .attachKeyFrame();
        // For example, a 100-tick caption holds the scene for 110 ticks, so each step starts only
        // after the previous text has faded.
        scene.idle(ticks + 10);
    }

    private static void click(CreateSceneBuilder scene, BlockPos pos, int ticks, ItemStack item,
                              boolean sneaking) {
        // The hint floats 0.8 blocks above the block's center and points down at it.
        InputElementBuilder input = scene.overlay()
                .showControls(pos.getCenter().add(0, 0.8, 0), Pointing.DOWN, ticks)
                .rightClick();
        // An empty stack shows a bare-hand click.
        if (!item.isEmpty())
            input.withItem(item);
        if (sneaking)
            input.whileSneaking();
    }

    static void build(SceneBuilder rawScene, SceneBuildingUtil util) {
        // The wrapper gives access to the Create-specific calls used below, such as
        // setKineticSpeed.
        CreateSceneBuilder scene = new CreateSceneBuilder(rawScene);
        scene.title("block_leg_setup", "Building a leg out of blocks");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.65f);
        scene.setSceneOffsetY(-2f);
        scene.showBasePlate();
        scene.idle(15);

        // the body the computer hangs from
        scene.world().showSection(util.select().fromTo(4, 7, 4, 6, 7, 5), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(COMPUTER), Direction.UP);
        scene.idle(10);
        caption(scene, 100, "The Leg Computer is the root of a leg you build yourself. Put it on a physical body: it does not work on ordinary ground blocks.", COMPUTER);
        // The selection covers both the computer and the shaft block at (5,6,4), so they spin
        // together at speed 64.
        Selection computerRig = util.select().fromTo(4, 6, 4, 5, 6, 4);
        scene.world().showSection(util.select().position(5, 6, 4), Direction.WEST);
        scene.world().setKineticSpeed(computerRig, 64);
        caption(scene, 100, "Feed Create rotation into its shaft, which can face any side. The computer and the weight each leg carries set the SU cost.", new BlockPos(5, 6, 4));
        scene.world().showSection(util.select().position(HIP), Direction.UP);
        scene.idle(10);
        caption(scene, 90, "Place a leg joint right against the computer. This Leg Hinge is the hip.", HIP);

        // growing downwards with plain blocks glued with Super Glue
        scene.world().showSection(util.select().position(4, 4, 4), Direction.UP);
        scene.idle(10);
        click(scene, new BlockPos(4, 4, 4), 70, AllItems.SUPER_GLUE.asStack(), false);
        scene.overlay().showOutline(PonderPalette.OUTPUT, "thigh", util.select().position(4, 4, 4), 90);
        caption(scene, 100, "Continue downwards with any blocks. Hold the blocks of each segment under a joint together with Super Glue.", new BlockPos(4, 4, 4));
        scene.world().showSection(util.select().position(KNEE), Direction.UP);
        scene.idle(8);
        // The shin and foot are shown as an independent section so they can later rotate about the
        // knee's center.
        ElementLink<WorldSectionElement> bent = scene.world().showIndependentSection(
                util.select().fromTo(4, 1, 4, 4, 2, 4), Direction.UP);
        scene.world().configureCenterOfRotation(bent, KNEE.getCenter());
        scene.idle(15);
        caption(scene, 100, "Add more joints and segments, then finish with a Leg Foot. A leg takes up to 8 joints, and joints need no shaft.", FOOT);

        // the computer assembles the loose joints on right-click
        click(scene, COMPUTER, 60, ItemStack.EMPTY, false);
        scene.overlay().showOutline(PonderPalette.GREEN, "hip", util.select().position(HIP), 50);
        scene.idle(10);
        scene.overlay().showOutline(PonderPalette.GREEN, "knee", util.select().position(KNEE), 50);
        caption(scene, 100, "Right-click the computer with an empty hand: it assembles the joints one by one, from the top down.", COMPUTER);

        // rest-angle boxes: hold right-click on a side of a joint
        click(scene, KNEE, 60, ItemStack.EMPTY, false);
        scene.overlay().showCenteredScrollInput(KNEE, Direction.WEST, 100);
        // The bent section tilts 30 degrees about the x axis over 25 ticks, and the call after the
        // caption turns it back by −30 over 20 ticks, ending where it started.
        scene.world().rotateSection(bent, 30, 0, 0, 25);
        caption(scene, 110, "Hold right-click on a box on a side of a joint to set its rest angle. The leg stands this way and bends in this direction.", KNEE);
        scene.world().rotateSection(bent, -30, 0, 0, 20);
        scene.idle(25);

        // the joint menu, taking a joint apart, then the wrench
        click(scene, KNEE, 40, ItemStack.EMPTY, false);
        scene.idle(45);
        click(scene, KNEE, 40, ItemStack.EMPTY, true);
        caption(scene, 100, "Right-click an assembled joint with an empty hand to open its menu. Sneak-right-click takes it apart.", KNEE);
        click(scene, KNEE, 80, AllItems.WRENCH.asStack(), false);
        caption(scene, 110, "With a Wrench, the top or output face of a Hinge turns its mount by 90 degrees, and a side face toggles side mode.", KNEE);

        // side mode: a block placed against a loose joint bends it in that direction
        BlockPos side = KNEE.north();
        // The casing goes just north of the knee, is shown for its caption, and is hidden again
        // afterwards.
        scene.world().setBlock(side, AllBlocks.ANDESITE_CASING.getDefaultState(), false);
        scene.world().showSection(util.select().position(side), Direction.SOUTH);
        scene.idle(15);
        caption(scene, 100, "A block placed against a side of a loose Hinge or Ball Joint bends the joint to continue that way.", side);
        scene.world().hideSection(util.select().position(side), Direction.NORTH);
        scene.idle(15);

        // the other joints
        scene.world().showSection(util.select().position(BEARING), Direction.DOWN);
        scene.idle(10);
        caption(scene, 100, "The Leg Bearing swivels about its shaft through a full circle: add it to swing a leg sideways or turn the foot.", BEARING);
        scene.world().showSection(util.select().position(BALL), Direction.DOWN);
        scene.idle(10);
        caption(scene, 90, "The Ball Joint tilts in any direction and twists, 90 degrees each way.", BALL);

        // foot aiming and the ankle
        scene.overlay().showOutline(PonderPalette.INPUT, "foot", util.select().position(FOOT), 100);
        caption(scene, 115, "The arrows on the Leg Foot point at its sole; a Wrench turns it. A joint between the shin and the foot acts as an ankle and keeps the sole flat.", FOOT);

        // linking the computer to an Analog Synchronizer with the Frequency Tuner
        Selection controller = util.select().fromTo(5, 8, 4, 5, 8, 5);
        scene.world().showSection(controller, Direction.DOWN);
        scene.world().setKineticSpeed(controller, 64);
        scene.idle(15);
        // The same item clicks the synchronizer first and then the computer, matching the linking
        // order the caption describes.
        click(scene, SYNC, 40, RoboLeg.SWITCHING_KEY.get().getDefaultInstance(), false);
        scene.idle(40);
        click(scene, COMPUTER, 60, RoboLeg.SWITCHING_KEY.get().getDefaultInstance(), false);
        // The binding runs only if the block at SYNC is a SynchronizerEntity; otherwise the scene
        // goes on with no link made.
        scene.world().modifyBlockEntity(COMPUTER, LegEntity.class, leg -> {
            BlockEntity synced = leg.getLevel().getBlockEntity(SYNC);
            if (synced instanceof SynchronizerEntity entity)
                ModuleNetwork.bind(entity, leg);
        });
        // The drawn line shows the link between the synchronizer and the computer for as long as
        // the next caption lasts.
        scene.overlay().showLine(PonderPalette.OUTPUT, SYNC.getCenter(), COMPUTER.getCenter(), 110);
        caption(scene, 110, "Link the computer, not the joints, to an Analog Synchronizer with the Frequency Tuner. Then right-click the synchronizer to pilot.", SYNC);
        caption(scene, 120, "One body can carry several legs: each with its own computer, or several joint branches ending in feet under one computer, like a pelvis.", COMPUTER);

        // Called after the last caption, ending the scene.
        scene.markAsFinished();
    }
}

/*
 * Registers Create Ponder guide scenes for the mod's items and scripts the leg setup scene.
 * registerScenes maps each item's registry id to a storyboard id and a scene-building method. Some
 * of those methods live in other classes. legSetup builds one timed sequence: it reveals blocks,
 * sets kinetic speeds, draws overlays and edits block entities at the shared LEG and SYNC
 * positions. Each step is paced by an idle that runs 10 ticks longer than its caption, so one
 * caption ends before the next keyframe begins.
 */
package dev.vellator.roboleg;

import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

public final class RoboLegPonder implements PonderPlugin {
    @Override
    public String getModId() {
        return "roboleg";
    }

    /** Attach the installation guides to the module items. */
    @Override
    public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
        // The component key is the item's registry id from key(). The string names the storyboard
        // that the builder method fills.
        helper.addStoryBoard(key(RoboLeg.LASER_ITEM.get()), "laser_setup", ModulePonderScenes::laser);
        // All five leg-part items share one storyboard, so any of them opens the same scene.
        helper.forComponents(key(RoboLeg.LEG_HIP_ITEM.get()), key(RoboLeg.LEG_HINGE_ITEM.get()), key(RoboLeg.LEG_BEARING_ITEM.get()),
                        key(RoboLeg.LEG_BALL_ITEM.get()), key(RoboLeg.LEG_FOOT_ITEM.get()))
                .addStoryBoard("block_leg_setup", dev.vellator.roboleg.BlockLegPonderScene::build);
        helper.forComponents(key(RoboLeg.ARTICULATED_LEG_ITEM.get()), key(RoboLeg.COPYCAT_LEG_ITEM.get()))
                .addStoryBoard("leg_setup", RoboLegPonder::legSetup);
        helper.forComponents(key(RoboLeg.ENGINE_CONTROLLER_ITEM.get()), key(RoboLeg.ENGINE_MODULE_ITEM.get()), key(RoboLeg.INTAKE_COMPRESSOR_ITEM.get()))
                .addStoryBoard("engine_setup", ModulePonderScenes::engine);
        helper.addStoryBoard(key(RoboLeg.ORNITHOPTER_ITEM.get()), "ornithopter_setup", ModulePonderScenes::ornithopter);
    }

    /**
     * The leg sits at (3,4,4), and its input shaft is at (4,4,4) just east of it. The synchronizer
     * is at (5,5,5), fed by the shaft segment at (5,5,4).
     */
    static final BlockPos LEG = new BlockPos(3, 4, 4);
    static final BlockPos SYNC = new BlockPos(5, 5, 5);

    private static ResourceLocation key(Item item) {
        return BuiltInRegistries.ITEM.getKey(item);
    }

    public static void legSetup(SceneBuilder scene, SceneBuildingUtil util) {
        CreateSceneBuilder create = new CreateSceneBuilder(scene);
        create.title("leg_setup", "Connecting and configuring a leg");
        // This gives a 9 by 9 base plate starting at the origin.
        create.configureBasePlate(0, 0, 9);
        create.scaleSceneView(.7f);
        create.setSceneOffsetY(-1);
        create.showBasePlate();
        create.idle(15);
        create.world().showSection(util.select().fromTo(6, 1, 3, 6, 3, 3), Direction.DOWN);
        create.world().showSection(util.select().fromTo(6, 1, 5, 6, 3, 5), Direction.DOWN);
        // This reveals the y=4 layer for x 4..6 and z 3..5. It skips (4,4,4) and (5,4,4) because
        // those hold the input shafts revealed later, while (6,4,4) still shows.
        for (int x = 4; x <= 6; x++) for (int z = 3; z <= 5; z++)
            if (z != 4 || x == 6) create.world().showSection(util.select().position(x, 4, z), Direction.DOWN);
        create.world().showSection(util.select().position(LEG), Direction.EAST);
        caption(create, 100, "Mount the leg on the chassis. Its shaft socket faces the inside of the machine.", LEG);
        create.idle(110);

        create.world().showSection(util.select().fromTo(4, 4, 4, 5, 4, 4), Direction.EAST);
        // The 64 RPM covers the leg and both shafts in one selection.
        create.world().setKineticSpeed(util.select().fromTo(3, 4, 4, 5, 4, 4), 64);
        create.overlay().showOutline(PonderPalette.INPUT, "leg_input", util.select().position(4, 4, 4), 100);
        caption(create, 100, "Supply Create rotation through this shaft. RPM controls movement speed; each leg consumes SU.", new BlockPos(4, 4, 4));
        create.idle(110);

        create.world().showSection(util.select().fromTo(5, 5, 4, 5, 5, 5), Direction.DOWN);
        // 64 RPM is above the 32 RPM minimum that the caption asks for.
        create.world().setKineticSpeed(util.select().fromTo(5, 5, 4, 5, 5, 5), 64);
        caption(create, 105, "Add an Analog Synchronizer and power its front shaft at 32 RPM or more. It controls the connected legs.", SYNC);
        create.idle(115);

        // Bind the leg to the synchronizer while the tuner gesture is shown.
        create.overlay().showControls(SYNC.getCenter().add(0, .8, 0), Pointing.DOWN, 45).rightClick()
                .withItem(RoboLeg.SWITCHING_KEY.get().getDefaultInstance());
        create.idle(45);
        create.overlay().showControls(LEG.getCenter().add(0, .8, 0), Pointing.DOWN, 70).rightClick()
                .withItem(RoboLeg.SWITCHING_KEY.get().getDefaultInstance());
        // The binding only happens if SYNC holds a SynchronizerEntity. The line overlay below is
        // drawn either way.
        create.world().modifyBlockEntity(LEG, LegEntity.class, leg -> {
            if (leg.getLevel().getBlockEntity(SYNC) instanceof SynchronizerEntity sync) ModuleNetwork.bind(sync, leg);
        });
        create.overlay().showLine(PonderPalette.OUTPUT, SYNC.getCenter(), LEG.getCenter(), 115);
        caption(create, 110, "With the Frequency Tuner, hold RMB on the synchronizer and release it over each leg to assign it to that controller.", LEG);
        create.idle(120);

        create.overlay().showControls(LEG.getCenter().add(0, .7, 0), Pointing.DOWN, 95).rightClick();
        create.overlay().showCenteredScrollInput(LEG, Direction.UP, 95);
        caption(create, 100, "Hold right-click over the top of the leg base to set its angle. Zero degrees points straight out from the mount.", LEG);
        // Swing the leg to 30 degrees and back while the scroll input is on screen.
        create.world().modifyBlockEntity(LEG, LegEntity.class, leg -> {
            // The angle swings to 30 and back to 0 after 70 ticks. resetContact follows each
            // change.
            leg.toeYaw = 30;
            leg.resetContact();
        });
        create.idle(70);
        create.world().modifyBlockEntity(LEG, LegEntity.class, leg -> {
            leg.toeYaw = 0;
            leg.resetContact();
        });
        create.idle(40);

        caption(create, 110, "Place several legs around your chassis and link all of them. Shift-right-click the synchronizer to configure groups and controls; right-click it to pilot.", SYNC);
        create.idle(120);

        // Swap in the Copycat leg and clad it with oak planks.
        create.world().setBlock(LEG, RoboLeg.COPYCAT_LEG.get().defaultBlockState()
                .setValue(LegBlock.FACING, Direction.EAST), false);
        // setBlock replaces the leg, so its speed, NBT and synchronizer binding are all applied
        // again below.
        create.world().setKineticSpeed(util.select().position(LEG), 64);
        create.world().modifyBlockEntityNBT(util.select().position(LEG), LegEntity.class, tag -> {
            // The stored NBT gets InputVersion 1 and the plank stack, saved through the scene
            // world's holder lookup. The live entity's shell is set separately below.
            tag.putInt("InputVersion", 1);
            tag.put("CopycatMaterial", new ItemStack(Blocks.OAK_PLANKS).save(create.world().getHolderLookupProvider()));
        });
        create.world().modifyBlockEntity(LEG, LegEntity.class, leg -> {
            leg.shell = new ItemStack(Blocks.OAK_PLANKS);
            if (leg.getLevel().getBlockEntity(SYNC) instanceof SynchronizerEntity sync) ModuleNetwork.bind(sync, leg);
        });
        create.overlay().showControls(LEG.getCenter().add(0, .7, 0), Pointing.DOWN, 110).rightClick()
                .withItem(new ItemStack(Blocks.OAK_PLANKS));
        caption(create, 110, "The separate Copycat leg accepts a solid opaque block as cladding. Sneak-right-click with a Create wrench to remove the material.", LEG);
        create.idle(120);
        create.markAsFinished();
    }

    /**
     * Each caption points at the block's center and marks a keyframe, so the scene can be skipped
     * to that step.
     */
    private static void caption(CreateSceneBuilder create, int duration, String text, BlockPos position) {
        create.overlay().showText(duration).text(text).pointAt(position.getCenter()).attachKeyFrame();
    }
}

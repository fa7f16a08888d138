/*
 * Registers the mod's blocks, items, block entity types, sounds, particles and creative tab
 * through deferred registers, then attaches them to the mod event bus in the constructor, along
 * with the configs, packet registration and block capabilities. Each entry is a static Supplier
 * whose factory lambda runs only when its registry fires. Entries therefore reach other entries
 * with get() inside lambdas, never at class load. Block entity types name the blocks they may live
 * on, items wrap their blocks, and many blocks copy their strength and sound from Create's railway
 * casing.
 */
package dev.vellator.roboleg;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.decoration.encasing.CasingBlock;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Entry point: registers blocks, items, block entities, sounds, particles,
 * the creative tab, configs, network packets and block capabilities.
 */
@Mod(RoboLeg.ID)
public final class RoboLeg {
    /**
     * Mod id, used by the Mod annotation, by every DeferredRegister and by the sound locations, so
     * each entry is named roboleg:<name>.
     */
    public static final String ID = "roboleg";

    /**
     * Block register. It must be declared above the first block field: static fields initialize
     * top to bottom, and calling register on a field that is still null would throw a
     * NullPointerException.
     */
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(BuiltInRegistries.BLOCK, ID);
    /**
     * Item register. Most items are BlockItems whose factories call the matching block supplier's
     * get(). That works because the block registry is filled before the item registry fires.
     */
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(BuiltInRegistries.ITEM, ID);
    /**
     * Block entity type register. Each type's factory calls get() on the blocks it may be placed
     * on, so it relies on those blocks being registered before block entity types.
     */
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, ID);
    /**
     * Sound register. It sits above LASER_START, the first field that calls the sound() helper, so
     * it is already set when those static fields initialize.
     */
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, ID);

    /**
     * Particle register. It is placed just above FOOTFALL_RING for the same initialization-order
     * reason as the other registers.
     */
    private static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(BuiltInRegistries.PARTICLE_TYPE, ID);

    /** Footfall ring particle. */
    public static final Supplier<SimpleParticleType> FOOTFALL_RING =
            PARTICLES.register("footfall_ring", () -> new SimpleParticleType(false));

    /** Engine controller. */
    public static final Supplier<EngineControllerBlock> ENGINE_CONTROLLER = BLOCKS.register(
            "engine_controller", () -> new EngineControllerBlock(trainCasingProperties()));

    /**
     * Plain BlockItem for the engine controller. The block's get() runs inside the lambda, so it
     * resolves only when items are registered.
     */
    public static final Supplier<Item> ENGINE_CONTROLLER_ITEM = ITEMS.register(
            "engine_controller", () -> new BlockItem(ENGINE_CONTROLLER.get(), new Item.Properties()));

    /**
     * Engine controller block entity type, bound only to the controller block. The null passed to
     * build means no data-fixer type. The constructor later exposes its fuel and water fields as
     * capabilities.
     */
    public static final Supplier<BlockEntityType<EngineControllerEntity>> ENGINE_CONTROLLER_ENTITY =
            ENTITIES.register("engine_controller", () -> BlockEntityType.Builder
                    .of(EngineControllerEntity::new, ENGINE_CONTROLLER.get()).build(null));

    /** Engine module. */
    public static final Supplier<EngineModuleBlock> ENGINE_MODULE = BLOCKS.register(
            "engine_module", () -> new EngineModuleBlock(trainCasingProperties()));

    /**
     * Engine module item, built the same way as the controller's item.
     */
    public static final Supplier<Item> ENGINE_MODULE_ITEM = ITEMS.register(
            "engine_module", () -> new BlockItem(ENGINE_MODULE.get(), new Item.Properties()));

    /**
     * Engine module block entity type, valid only on ENGINE_MODULE blocks. No capabilities are
     * registered for it in this class.
     */
    public static final Supplier<BlockEntityType<EngineModuleEntity>> ENGINE_MODULE_ENTITY =
            ENTITIES.register("engine_module", () -> BlockEntityType.Builder
                    .of(EngineModuleEntity::new, ENGINE_MODULE.get()).build(null));

    /** Intake compressor. */
    public static final Supplier<IntakeCompressorBlock> INTAKE_COMPRESSOR = BLOCKS.register(
            "intake_compressor", () -> new IntakeCompressorBlock(trainCasingProperties()));

    public static final Supplier<Item> INTAKE_COMPRESSOR_ITEM = ITEMS.register(
            "intake_compressor", () -> new BlockItem(INTAKE_COMPRESSOR.get(), new Item.Properties()));

    /**
     * Intake compressor block entity type, bound to the single compressor block. Like the engine
     * module, it gets no capability registration here.
     */
    public static final Supplier<BlockEntityType<IntakeCompressorEntity>> INTAKE_COMPRESSOR_ENTITY =
            ENTITIES.register("intake_compressor", () -> BlockEntityType.Builder
                    .of(IntakeCompressorEntity::new, INTAKE_COMPRESSOR.get()).build(null));

    /** Mod-owned laser sounds: start, loop, stop. */
    public static final Supplier<SoundEvent> LASER_START = sound("laser_start");
    /**
     * Every sound field goes through sound(), so its event is registered under the mod namespace
     * with the same name as the field's string.
     */
    public static final Supplier<SoundEvent> LASER_LOOP  = sound("laser_loop");
    public static final Supplier<SoundEvent> LASER_STOP  = sound("laser_stop");
    /** Hover thruster loop. */
    public static final Supplier<SoundEvent> HOVER_LOOP  = sound("hover_loop");

    /**
     * Registers a SoundEvent whose location is the mod id plus the given name and returns its
     * supplier. For example, sound("hover_loop") yields roboleg:hover_loop. The event is
     * variable-range, so how far it carries follows the volume it is played at rather than a fixed
     * distance.
     */
    private static Supplier<SoundEvent> sound(String name) {
        // The name is captured by the lambda, so the location is built only when the sound
        // registry fires, not when the field initializes.
        return SOUNDS.register(name,
                () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath(ID, name)));
    }

    /** Articulated leg. */
    public static final Supplier<LegBlock> ARTICULATED_LEG = BLOCKS.register(
            "articulated_leg", () -> new LegBlock(trainCasingProperties()));

    /** Copycat leg. */
    public static final Supplier<CopycatLegBlock> COPYCAT_LEG =
            BLOCKS.register("copycat_leg", () -> new CopycatLegBlock(trainCasingProperties()));
    /**
     * The copycat leg uses LegItem instead of a plain BlockItem, as do the hip and articulated leg
     * items. No leg block has a block entity type of its own; all three share LEG_ENTITY.
     */
    public static final Supplier<Item> COPYCAT_LEG_ITEM =
            ITEMS.register("copycat_leg", () -> new LegItem(COPYCAT_LEG.get(), new Item.Properties()));

    /** Leg hip, backed by the leg computer block. */
    public static final Supplier<LegBlock> LEG_HIP = BLOCKS.register(
            "leg_hip", () -> new LegComputerBlock(trainCasingProperties()));

    /**
     * Hip item. LEG_HIP is typed as a LegBlock while holding a LegComputerBlock, so
     * LegComputerBlock has to extend LegBlock, and LegItem receives it as a leg block.
     */
    public static final Supplier<Item> LEG_HIP_ITEM = ITEMS.register(
            "leg_hip", () -> new LegItem(LEG_HIP.get(), new Item.Properties()));

    /** Hover thruster. */
    public static final Supplier<HoverBlock> HOVER = BLOCKS.register(
            "hover", () -> new HoverBlock(trainCasingProperties()));
    /**
     * Hover item, a plain BlockItem for the HOVER block.
     */
    public static final Supplier<Item> HOVER_ITEM = ITEMS.register(
            "hover", () -> new BlockItem(HOVER.get(), new Item.Properties()));
    /**
     * Hover block entity type, valid only on HOVER. No capabilities are registered for it.
     */
    public static final Supplier<BlockEntityType<HoverEntity>> HOVER_ENTITY =
            ENTITIES.register("hover", () -> BlockEntityType.Builder
                    .of(HoverEntity::new, HOVER.get()).build(null));

    /**
     * This field is declared after the hover entries but is still resolved lazily, so its place in
     * the file does not matter. The creative tab uses it as its icon.
     */
    public static final Supplier<Item> ARTICULATED_LEG_ITEM = ITEMS.register(
            "articulated_leg", () -> new LegItem(ARTICULATED_LEG.get(), new Item.Properties()));

    /** Shared block entity of all leg blocks. */
    public static final Supplier<BlockEntityType<LegEntity>> LEG_ENTITY =
            ENTITIES.register("mechanical_leg", () -> BlockEntityType.Builder
                    .of(LegEntity::new, ARTICULATED_LEG.get(), COPYCAT_LEG.get(), LEG_HIP.get()).build(null));

    /** Analog Synchronizer and its item variants. */
    public static final Supplier<SynchronizerBlock> SYNCHRONIZER = BLOCKS.register(
            "analog_synchronizer", () -> new SynchronizerBlock(trainCasingProperties()));

    /**
     * Base synchronizer item; it places SYNCHRONIZER. The two variant items below use
     * SynchronizerVariantItem instead of a BlockItem.
     */
    public static final Supplier<Item> SYNC_ITEM = ITEMS.register(
            "analog_synchronizer", () -> new BlockItem(SYNCHRONIZER.get(), new Item.Properties()));

    /**
     * Variant item built with SynchronizerVariantItem's no-argument constructor.
     */
    public static final Supplier<Item> SYNC_B_ITEM = ITEMS.register(
            "analog_synchronizer_b", () -> new SynchronizerVariantItem());

    /**
     * Variant item built with the boolean constructor set to true. In this class, that argument is
     * the only difference from SYNC_B_ITEM.
     */
    public static final Supplier<Item> SYNC_C_ITEM = ITEMS.register(
            "analog_synchronizer_c", () -> new SynchronizerVariantItem(true));

    /**
     * The synchronizer block entity type lists only SYNCHRONIZER. The variant items register no
     * block of their own here.
     */
    public static final Supplier<BlockEntityType<SynchronizerEntity>> SYNC_ENTITY =
            ENTITIES.register("analog_synchronizer", () -> BlockEntityType.Builder
                    .of(SynchronizerEntity::new, SYNCHRONIZER.get()).build(null));

    /** Turret Bearing. */
    public static final Supplier<TurretBearingBlock> TURRET = BLOCKS.register(
            "turret_bearing", () -> new TurretBearingBlock(
                    BlockBehaviour.Properties.of().strength(3.5f).noOcclusion()));

    /**
     * The turret bearing sets strength 3.5 directly instead of copying the railway casing. It
     * therefore keeps the default sound and has no tool requirement.
     */
    public static final Supplier<Item> TURRET_ITEM = ITEMS.register(
            "turret_bearing", () -> new BlockItem(TURRET.get(), new Item.Properties()));

    /**
     * Turret bearing block entity type, bound only to the TURRET block.
     */
    public static final Supplier<BlockEntityType<TurretBearingEntity>> TURRET_ENTITY =
            ENTITIES.register("turret_bearing", () -> BlockEntityType.Builder
                    .of(TurretBearingEntity::new, TURRET.get()).build(null));

    /** Turret Plate, the bearing's companion block; it has no item. */
    public static final Supplier<TurretPlateBlock> TURRET_PLATE =
            BLOCKS.register("turret_plate",
                    () -> new TurretPlateBlock(
                            BlockBehaviour.Properties.of().strength(3.5f).noOcclusion()));

    /**
     * Turret plate block entity type, bound only to TURRET_PLATE. The plate has no item registered
     * in this class.
     */
    public static final Supplier<BlockEntityType<TurretPlateEntity>>
            TURRET_PLATE_ENTITY = ENTITIES.register("turret_plate",
                    () -> BlockEntityType.Builder.of(
                            TurretPlateEntity::new,
                            TURRET_PLATE.get()).build(null));

    /** Expanding lens. */
    public static final Supplier<LaserLensBlock> EXPANDING_LENS =
            BLOCKS.register("expanding_lens",
                    () -> new LaserLensBlock(trainCasingProperties(), false));
    /**
     * The two lens blocks differ only in the boolean given to LaserLensBlock: false for the
     * expanding lens, true for the range lens. Both share one block entity type.
     */
    public static final Supplier<net.minecraft.world.item.Item> EXPANDING_LENS_ITEM =
            ITEMS.register("expanding_lens",
                    () -> new net.minecraft.world.item.BlockItem(EXPANDING_LENS.get(), new net.minecraft.world.item.Item.Properties()));

    /** Range lens. */
    public static final Supplier<LaserLensBlock> RANGE_LENS =
            BLOCKS.register("range_lens",
                    () -> new LaserLensBlock(trainCasingProperties(), true));
    /**
     * Range lens item, a plain BlockItem like the expanding lens item.
     */
    public static final Supplier<net.minecraft.world.item.Item> RANGE_LENS_ITEM =
            ITEMS.register("range_lens",
                    () -> new net.minecraft.world.item.BlockItem(RANGE_LENS.get(), new net.minecraft.world.item.Item.Properties()));

    /** Block entity shared by both lens kinds. */
    public static final Supplier<BlockEntityType<LaserLensEntity>> LENS_ENTITY =
            ENTITIES.register("laser_lens", () -> BlockEntityType.Builder
                    .of(LaserLensEntity::new,
                        EXPANDING_LENS.get(), RANGE_LENS.get()).build(null));

    /** Laser Drill. */
    public static final Supplier<LaserDrillBlock> LASER =
            BLOCKS.register("laser_drill",
                    () -> new LaserDrillBlock(trainCasingProperties()));

    /** Laser Drill has its own item class. */
    public static final Supplier<net.minecraft.world.item.Item> LASER_ITEM =
            ITEMS.register("laser_drill", LaserDrillItem::new);

    /**
     * Laser drill block entity type. The constructor gives it two capabilities: a fluid handler
     * that depends on the side and an item handler that does not.
     */
    public static final Supplier<BlockEntityType<LaserDrillEntity>> LASER_ENTITY =
            ENTITIES.register("laser_drill", () -> BlockEntityType.Builder
                    .of(LaserDrillEntity::new, LASER.get()).build(null));

    /** Aim Hinge and its plate. */
    public static final Supplier<AimHingeBlock> HINGE =
            BLOCKS.register("aim_hinge",
                    () -> new AimHingeBlock(
                            net.minecraft.world.level.block.state.BlockBehaviour.Properties.of().strength(3.5f).noOcclusion()));

    /**
     * Aim hinge item, a plain BlockItem. The hinge plate below gets no item.
     */
    public static final Supplier<net.minecraft.world.item.Item> HINGE_ITEM =
            ITEMS.register("aim_hinge", () -> new net.minecraft.world.item.BlockItem(
                            HINGE.get(), new net.minecraft.world.item.Item.Properties()));

    /**
     * Aim hinge block entity type, valid only on HINGE.
     */
    public static final Supplier<BlockEntityType<AimHingeEntity>> HINGE_ENTITY =
            ENTITIES.register("aim_hinge", () -> BlockEntityType.Builder
                    .of(AimHingeEntity::new, HINGE.get()).build(null));

    /**
     * Like every plate block in this class, the hinge plate has a block entity type but no item,
     * and it uses the fixed 3.5 strength rather than the casing properties.
     */
    public static final Supplier<AimHingePlateBlock> HINGE_PLATE =
            BLOCKS.register("aim_hinge_plate",
                    () -> new AimHingePlateBlock(
                            BlockBehaviour.Properties.of().strength(3.5f).noOcclusion()));

    /**
     * Aim hinge plate block entity type, valid only on HINGE_PLATE.
     */
    public static final Supplier<BlockEntityType<AimHingePlateEntity>> HINGE_PLATE_ENTITY =
            ENTITIES.register("aim_hinge_plate", () -> BlockEntityType.Builder
                    .of(AimHingePlateEntity::new,
                        HINGE_PLATE.get()).build(null));

    /** Mechanical Leg Hinge and its plate. */
    public static final Supplier<LegHingeBlock> LEG_HINGE =
            BLOCKS.register("leg_hinge",
                    () -> new LegHingeBlock(
                            BlockBehaviour.Properties.of().strength(3.5f).noOcclusion()));

    /**
     * Leg hinge item. Its plate block below has no item.
     */
    public static final Supplier<net.minecraft.world.item.Item> LEG_HINGE_ITEM =
            ITEMS.register("leg_hinge", () -> new net.minecraft.world.item.BlockItem(
                    LEG_HINGE.get(), new net.minecraft.world.item.Item.Properties()));

    /**
     * Leg hinge block entity type, bound only to LEG_HINGE.
     */
    public static final Supplier<BlockEntityType<LegHingeEntity>> LEG_HINGE_ENTITY =
            ENTITIES.register("leg_hinge", () -> BlockEntityType.Builder
                    .of(LegHingeEntity::new, LEG_HINGE.get()).build(null));

    /**
     * Leg hinge plate block, with the same fixed properties as the other plate blocks.
     */
    public static final Supplier<LegHingePlateBlock> LEG_HINGE_PLATE =
            BLOCKS.register("leg_hinge_plate",
                    () -> new LegHingePlateBlock(
                            BlockBehaviour.Properties.of().strength(3.5f).noOcclusion()));

    /**
     * Leg hinge plate block entity type, bound only to LEG_HINGE_PLATE.
     */
    public static final Supplier<BlockEntityType<LegHingePlateEntity>> LEG_HINGE_PLATE_ENTITY =
            ENTITIES.register("leg_hinge_plate", () -> BlockEntityType.Builder
                    .of(LegHingePlateEntity::new,
                        LEG_HINGE_PLATE.get()).build(null));

    /** Mechanical Leg Ball Joint and its plate. */
    public static final Supplier<LegBallBlock> LEG_BALL =
            BLOCKS.register("leg_ball_joint",
                    () -> new LegBallBlock(
                            BlockBehaviour.Properties.of().strength(3.5f).noOcclusion()));

    /**
     * Ball joint item. Its plate block has no item.
     */
    public static final Supplier<net.minecraft.world.item.Item> LEG_BALL_ITEM =
            ITEMS.register("leg_ball_joint", () -> new net.minecraft.world.item.BlockItem(
                    LEG_BALL.get(), new net.minecraft.world.item.Item.Properties()));

    /**
     * Ball joint block entity type, bound only to LEG_BALL.
     */
    public static final Supplier<BlockEntityType<LegBallEntity>> LEG_BALL_ENTITY =
            ENTITIES.register("leg_ball_joint", () -> BlockEntityType.Builder
                    .of(LegBallEntity::new, LEG_BALL.get()).build(null));

    /**
     * Ball joint plate block. Its registry name extends the joint's name with _plate.
     */
    public static final Supplier<LegBallPlateBlock> LEG_BALL_PLATE =
            BLOCKS.register("leg_ball_joint_plate",
                    () -> new LegBallPlateBlock(
                            BlockBehaviour.Properties.of().strength(3.5f).noOcclusion()));

    /**
     * Ball joint plate block entity type, bound only to LEG_BALL_PLATE.
     */
    public static final Supplier<BlockEntityType<LegBallPlateEntity>> LEG_BALL_PLATE_ENTITY =
            ENTITIES.register("leg_ball_joint_plate", () -> BlockEntityType.Builder
                    .of(LegBallPlateEntity::new,
                        LEG_BALL_PLATE.get()).build(null));

    /** Mechanical Leg Bearing and its plate. */
    public static final Supplier<LegBearingBlock> LEG_BEARING =
            BLOCKS.register("leg_bearing",
                    () -> new LegBearingBlock(
                            BlockBehaviour.Properties.of().strength(3.5f).noOcclusion()));

    /**
     * Leg bearing item, a plain BlockItem.
     */
    public static final Supplier<net.minecraft.world.item.Item> LEG_BEARING_ITEM =
            ITEMS.register("leg_bearing", () -> new net.minecraft.world.item.BlockItem(
                    LEG_BEARING.get(), new net.minecraft.world.item.Item.Properties()));

    /**
     * Leg bearing block entity type, bound only to LEG_BEARING.
     */
    public static final Supplier<BlockEntityType<LegBearingEntity>> LEG_BEARING_ENTITY =
            ENTITIES.register("leg_bearing", () -> BlockEntityType.Builder
                    .of(LegBearingEntity::new, LEG_BEARING.get()).build(null));

    /**
     * Leg bearing plate block, the last of the joint plates, with the same fixed properties.
     */
    public static final Supplier<LegBearingPlateBlock> LEG_BEARING_PLATE =
            BLOCKS.register("leg_bearing_plate",
                    () -> new LegBearingPlateBlock(
                            BlockBehaviour.Properties.of().strength(3.5f).noOcclusion()));

    /**
     * Leg bearing plate block entity type, bound only to LEG_BEARING_PLATE.
     */
    public static final Supplier<BlockEntityType<LegBearingPlateEntity>> LEG_BEARING_PLATE_ENTITY =
            ENTITIES.register("leg_bearing_plate", () -> BlockEntityType.Builder
                    .of(LegBearingPlateEntity::new,
                        LEG_BEARING_PLATE.get()).build(null));

    /** Leg Foot block. */
    public static final Supplier<LegFootBlock> LEG_FOOT =
            BLOCKS.register("leg_foot",
                    () -> new LegFootBlock(trainCasingProperties()));

    /**
     * The leg foot has a block and an item but no block entity type in this class, unlike the
     * legs, which share LEG_ENTITY.
     */
    public static final Supplier<net.minecraft.world.item.Item> LEG_FOOT_ITEM =
            ITEMS.register("leg_foot",
                    () -> new net.minecraft.world.item.BlockItem(LEG_FOOT.get(), new net.minecraft.world.item.Item.Properties()));

    /** Fluid Hose. */
    public static final Supplier<FluidHoseBlock> FLUID_HOSE =
            BLOCKS.register("fluid_hose",
                    () -> new FluidHoseBlock(
                            BlockBehaviour.Properties.of().strength(3.5f).noOcclusion()));

    /**
     * Fluid hose item, a plain BlockItem for FLUID_HOSE.
     */
    public static final Supplier<net.minecraft.world.item.Item> FLUID_HOSE_ITEM =
            ITEMS.register("fluid_hose", () -> new net.minecraft.world.item.BlockItem(
                    FLUID_HOSE.get(), new net.minecraft.world.item.Item.Properties()));

    /**
     * Fluid hose block entity type. Its fluid capability is chosen per side through handler(side)
     * in the constructor.
     */
    public static final Supplier<BlockEntityType<FluidHoseEntity>> FLUID_HOSE_ENTITY =
            ENTITIES.register("fluid_hose", () -> BlockEntityType.Builder
                    .of(FluidHoseEntity::new, FLUID_HOSE.get()).build(null));

    /** Item Hose. */
    public static final Supplier<ItemHoseBlock> HOSE =
            BLOCKS.register("item_hose",
                    () -> new ItemHoseBlock(
                            BlockBehaviour.Properties.of().strength(3.5f).noOcclusion()));

    /**
     * The item hose item is built by ItemHoseItem's no-argument constructor; no block is passed
     * here, unlike the BlockItems around it.
     */
    public static final Supplier<net.minecraft.world.item.Item> HOSE_ITEM =
            ITEMS.register("item_hose", () -> new ItemHoseItem());

    /**
     * Item hose block entity type, bound only to HOSE. No capability is registered for it in this
     * class.
     */
    public static final Supplier<BlockEntityType<ItemHoseEntity>> HOSE_ENTITY =
            ENTITIES.register("item_hose", () -> BlockEntityType.Builder
                    .of(ItemHoseEntity::new, HOSE.get()).build(null));

    /** Advanced Link. */
    public static final Supplier<AdvancedLinkBlock> ADVANCED_LINK =
            BLOCKS.register("advanced_link",
                    () -> new AdvancedLinkBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * Advanced link item. The link block uses strength 2.0, the same as the camera.
     */
    public static final Supplier<net.minecraft.world.item.Item> ADVANCED_LINK_ITEM =
            ITEMS.register("advanced_link",
                    () -> new net.minecraft.world.item.BlockItem(
                            ADVANCED_LINK.get(), new net.minecraft.world.item.Item.Properties()));

    /**
     * Advanced link block entity type, valid only on ADVANCED_LINK.
     */
    public static final Supplier<BlockEntityType<AdvancedLinkEntity>> ADVANCED_LINK_ENTITY =
            ENTITIES.register("advanced_link", () -> BlockEntityType.Builder
                    .of(AdvancedLinkEntity::new, ADVANCED_LINK.get()).build(null));

    /** Advanced Button and Advanced Lever, sharing one block entity type. */
    public static final Supplier<AdvancedButtonBlock> ADVANCED_BUTTON =
            BLOCKS.register("advanced_button",
                    () -> new AdvancedButtonBlock(
                            BlockBehaviour.Properties.of().strength(0.5f).noOcclusion()));
    /**
     * The lever uses the button's strength of 0.5, the lowest explicit strength in this class.
     */
    public static final Supplier<AdvancedLeverBlock> ADVANCED_LEVER =
            BLOCKS.register("advanced_lever",
                    () -> new AdvancedLeverBlock(
                            BlockBehaviour.Properties.of().strength(0.5f).noOcclusion()));

    /**
     * Button and lever each get a plain BlockItem, even though they share one block entity type.
     */
    public static final Supplier<net.minecraft.world.item.Item> ADVANCED_BUTTON_ITEM =
            ITEMS.register("advanced_button",
                    () -> new net.minecraft.world.item.BlockItem(
                            ADVANCED_BUTTON.get(), new net.minecraft.world.item.Item.Properties()));
    public static final Supplier<net.minecraft.world.item.Item> ADVANCED_LEVER_ITEM =
            ITEMS.register("advanced_lever",
                    () -> new net.minecraft.world.item.BlockItem(
                            ADVANCED_LEVER.get(), new net.minecraft.world.item.Item.Properties()));

    /**
     * One block entity type serves both the button and the lever, so an AdvancedControlEntity can
     * sit on either block.
     */
    public static final Supplier<BlockEntityType<AdvancedControlEntity>> ADVANCED_CONTROL_ENTITY =
            ENTITIES.register("advanced_control", () -> BlockEntityType.Builder
                    .of(AdvancedControlEntity::new,
                        ADVANCED_BUTTON.get(), ADVANCED_LEVER.get()).build(null));

    /** Camera. */
    public static final Supplier<CameraBlock> CAMERA =
            BLOCKS.register("camera",
                    () -> new CameraBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * Camera item, a plain BlockItem for CAMERA.
     */
    public static final Supplier<net.minecraft.world.item.Item> CAMERA_ITEM =
            ITEMS.register("camera",
                    () -> new net.minecraft.world.item.BlockItem(
                            CAMERA.get(), new net.minecraft.world.item.Item.Properties()));

    /**
     * Camera block entity type, bound only to CAMERA.
     */
    public static final Supplier<BlockEntityType<CameraEntity>> CAMERA_ENTITY =
            ENTITIES.register("camera", () -> BlockEntityType.Builder
                    .of(CameraEntity::new, CAMERA.get()).build(null));

    /** Mechanical Ornithopter Bearing. */
    public static final Supplier<OrnithopterBearingBlock>
            ORNITHOPTER = BLOCKS.register("ornithopter_bearing",
                    () -> new OrnithopterBearingBlock(
                            BlockBehaviour.Properties.of().strength(3.5f).noOcclusion()));

    /**
     * Ornithopter bearing item, a plain BlockItem.
     */
    public static final Supplier<net.minecraft.world.item.Item> ORNITHOPTER_ITEM =
            ITEMS.register("ornithopter_bearing",
                    () -> new net.minecraft.world.item.BlockItem(
                            ORNITHOPTER.get(), new net.minecraft.world.item.Item.Properties()));

    /**
     * Ornithopter bearing block entity type, valid only on the ORNITHOPTER block.
     */
    public static final Supplier<BlockEntityType<OrnithopterBearingEntity>>
            ORNITHOPTER_ENTITY = ENTITIES.register("ornithopter_bearing",
                    () -> BlockEntityType.Builder
                            .of(OrnithopterBearingEntity::new,
                                    ORNITHOPTER.get())
                            .build(null));

    /** Switching Key. */
    public static final Supplier<net.minecraft.world.item.Item> SWITCHING_KEY =
            ITEMS.register("switching_key", SwitchingKeyItem::new);

    /** Analog Remote. */
    public static final Supplier<net.minecraft.world.item.Item> ANALOG_REMOTE =
            ITEMS.register("analog_remote", AnalogRemoteItem::new);

    /**
     * Creative tab register. It is keyed by the Registries resource key rather than a
     * BuiltInRegistries instance and is declared just above PARTS_TAB, its only entry.
     */
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, ID);

    /** Creative tab listing every item of every creative section. */
    public static final Supplier<CreativeModeTab> PARTS_TAB = TABS.register(
            "parts", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.roboleg.parts"))
                    .icon(() -> ARTICULATED_LEG_ITEM.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // Fills the tab section by section, in the order
                        // CreativeSections.sections() returns. An item shows up in the tab only if
                        // some section lists it, and each entry is a supplier resolved when the
                        // tab contents are built.
                        for (CreativeSections.Section section : CreativeSections.sections())
                            for (var item : section.items()) output.accept(item.get());
                    })
                    .build());

    /** Block properties copied from Create's railway casing. */
    private static BlockBehaviour.Properties trainCasingProperties() {
        // Called from each casing-backed block's factory, so Create's RAILWAY_CASING must already
        // be registered by then. The cast assumes the casing is a CasingBlock and throws a
        // ClassCastException otherwise.
        CasingBlock casing = (CasingBlock) AllBlocks.RAILWAY_CASING.get();
        // Values are read from the casing's default state. The hardness lookup below uses an empty
        // level at the origin, because no real world or position exists at registration time.
        BlockState state = casing.defaultBlockState();
        // Copies the destroy speed, explosion resistance and sound type, and always adds
        // noOcclusion, so every block built from these properties is treated as not fully
        // occluding its neighbours.
        BlockBehaviour.Properties properties = BlockBehaviour.Properties.of()
                .strength(state.getDestroySpeed(EmptyBlockGetter.INSTANCE, BlockPos.ZERO), casing.getExplosionResistance())
                .sound(state.getSoundType())
                .noOcclusion();
        // The tool requirement is copied only when the casing has it. The builder changes this
        // Properties object in place, so the call's return value does not need to be kept.
        if (state.requiresCorrectToolForDrops()) properties.requiresCorrectToolForDrops();
        // Each call builds a fresh Properties, so every block that uses it gets its own instance.
        return properties;
    }

    /**
     * NeoForge passes in the mod bus and the container. This runs once at mod construction, before
     * any registry fires, so it only attaches registers and listeners.
     */
    public RoboLeg(IEventBus bus, ModContainer container) {
        // Runs before either config is registered.
        ConfigMigration.prepare();
        // Client-side config spec. The server config below comes from LegConfig.
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
        container.registerConfig(ModConfig.Type.SERVER, LegConfig.SPEC);
        // LegConfig::loading and applyPendingClient are listeners on the mod bus; the event each
        // one receives is given by its method signature.
        bus.addListener(LegConfig::loading);
        bus.addListener(ConfigMigration::applyPendingClient);
        // Attaching the deferred registers to the mod bus is what makes their factories run.
        // Without these calls, get() on any static Supplier above would throw.
        BLOCKS.register(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
        TABS.register(bus);
        SOUNDS.register(bus);
        PARTICLES.register(bus);
        // SyncPackets::register receives the event in which the mod's network payloads are
        // registered.
        bus.addListener(SyncPackets::register);
        // The engine controller exposes the same fuel item handler and water fluid handler on
        // every side, because the side argument is ignored.
        bus.addListener((RegisterCapabilitiesEvent event) -> {
            event.registerBlockEntity(Capabilities.ItemHandler.BLOCK,
                    ENGINE_CONTROLLER_ENTITY.get(), (be, side) -> be.fuel);
            event.registerBlockEntity(Capabilities.FluidHandler.BLOCK,
                    ENGINE_CONTROLLER_ENTITY.get(), (be, side) -> be.water);
        });
        // For the laser drill, the fluid handler is chosen per side by coolantHandler, which
        // receives the queried side unchanged.
        bus.addListener((RegisterCapabilitiesEvent event) ->
                event.registerBlockEntity(Capabilities.FluidHandler.BLOCK,
                        LASER_ENTITY.get(), (be, side) -> be.coolantHandler(side)));
        // The fluid hose picks its fluid handler the same way, through handler(side).
        bus.addListener((RegisterCapabilitiesEvent event) ->
                event.registerBlockEntity(Capabilities.FluidHandler.BLOCK,
                        FLUID_HOSE_ENTITY.get(), (be, side) -> be.handler(side)));
        // The laser drill's item handler ignores the side, so every face reaches the same
        // itemHandler field. It is registered in a separate listener from the drill's fluid
        // capability.
        bus.addListener((RegisterCapabilitiesEvent event) ->
                event.registerBlockEntity(Capabilities.ItemHandler.BLOCK,
                        LASER_ENTITY.get(), (be, side) -> be.itemHandler));
    }
}

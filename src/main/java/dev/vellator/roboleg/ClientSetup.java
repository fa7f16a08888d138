/*
 * Sets up the client side of the roboleg mod through mod-bus events that fire only on the physical
 * client. It sets the config screen factory and assigns audio hooks to static fields on the
 * engine, laser and ornithopter entity classes. It registers the item renderers, the extra
 * standalone models those renderers draw, an item property, a particle provider, and a renderer
 * for each block entity type. Several handlers listen to the same event, and the event bus calls
 * each of them in turn.
 */
package dev.vellator.roboleg;

import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Dist.CLIENT keeps this subscriber off dedicated servers, so the client-only renderer and audio
 * classes it names are never loaded there.
 */
@EventBusSubscriber(modid = "roboleg", bus = EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class ClientSetup {

    @SubscribeEvent
    public static void configScreen(FMLClientSetupEvent event) {
        // orElseThrow stops client setup with an exception if no container with the id "roboleg"
        // is loaded.
        ModContainer mod = ModList.get()
                .getModContainerById("roboleg").orElseThrow();
        // Hide the keys listed in LegConfig.HIDDEN_KEYS from the config screen
        mod.registerExtensionPoint(IConfigScreenFactory.class,
                (container, parent) -> new ConfigurationScreen(container, parent, (m, key,
                        info) -> LegConfig.HIDDEN_KEYS.contains(key) ? null : info));
    }

    @SubscribeEvent
    public static void engineAudio(FMLClientSetupEvent event) {
        // The client setup event can run in parallel with other mods, so enqueueWork defers this
        // static write to the main thread. The dedicated server never runs this class, so it never
        // makes this assignment.
        event.enqueueWork(() -> EngineControllerEntity.clientAudio = EngineAudio::update);
    }

    @SubscribeEvent
    public static void engineItems(RegisterClientExtensionsEvent event) {
        // One extension object is registered for all three items, so the controller, module and
        // compressor items share a single renderer.
        event.registerItem(new IClientItemExtensions() {
            private EngineItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is built on the first request and then reused, not built while the
                // registration event runs.
                if (renderer == null)
                    renderer = new EngineItemRenderer();
                return renderer;
            }
        }, RoboLeg.ENGINE_CONTROLLER_ITEM.get(), RoboLeg.ENGINE_MODULE_ITEM.get(),
        RoboLeg.INTAKE_COMPRESSOR_ITEM.get());
    }

    @SubscribeEvent
    public static void lensModels(ModelEvent.RegisterAdditional event) {
        // All four range/glass combinations
        for (boolean range : new boolean[] {false, true}) {
            for (boolean glass : new boolean[] {false, true}) {
                event.register(ModelResourceLocation
                        .standalone(LaserLensRenderer.modelId(range, glass)));
            }
        }
    }

    @SubscribeEvent
    public static void lensItems(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            // Unlike the other item extensions, this renderer is built as soon as the extension is
            // created during the event.
            private final LaserLensItemRenderer renderer = new LaserLensItemRenderer();

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return renderer;
            }
        }, RoboLeg.EXPANDING_LENS_ITEM.get(), RoboLeg.RANGE_LENS_ITEM.get());
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        LegPartials.init();
        // The item property registration and the other hooks run on the main thread. In the
        // lambda, || binds tighter than ?:, so the value is 1.0 when either the stack is binding
        // or a tuner drag is active for the entity, and 0.0 otherwise.
        event.enqueueWork(() -> {
            // The key shows its binding model while binding or while a tuner drag is active
            ItemProperties.register(RoboLeg.SWITCHING_KEY.get(),
                    ResourceLocation.fromNamespaceAndPath("roboleg", "binding"),
                    (stack, level, entity, seed) -> SwitchingKeyItem.binding(stack)
                            || TunerDrag.active(entity) ? 1.0F : 0.0F);
            // These follow the same static-hook pattern as the engine audio assignment, so they
            // are set only on the client.
            LaserDrillEntity.clientAudio = LaserAudio::update;
            OrnithopterBearingEntity.clientAudio = WingAudio::update;
            RoboLegTooltips.register();
            PonderIndex.addPlugin(new RoboLegPonder());
        });
    }

    @SubscribeEvent
    public static void remoteModels(ModelEvent.RegisterAdditional event) {
        // Each part name in MODELS is registered under the id that modelId builds for it, so the
        // renderer can fetch the baked model by that id.
        for (String part : AnalogRemoteRenderer.MODELS) {
            event.register(ModelResourceLocation
                    .standalone(AnalogRemoteRenderer.modelId(part)));
        }
    }

    @SubscribeEvent
    public static void remoteItem(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            // Built on the first request and reused after that, like the engine item renderer.
            private AnalogRemoteRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null)
                    renderer = new AnalogRemoteRenderer();
                return renderer;
            }
        }, RoboLeg.ANALOG_REMOTE.get());
    }

    @SubscribeEvent
    public static void particles(RegisterParticleProvidersEvent event) {
        // The provider is built from the sprite set the game loads for this particle type.
        event.registerSpriteSet(RoboLeg.FOOTFALL_RING.get(), FootfallRingParticle.Provider::new);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each call passes a constructor reference, so the game creates the renderers itself when
        // it sets up rendering. The controller and module types share EngineRenderer.
        event.registerBlockEntityRenderer(RoboLeg.ENGINE_CONTROLLER_ENTITY.get(),
                EngineRenderer::new);
        event.registerBlockEntityRenderer(RoboLeg.ENGINE_MODULE_ENTITY.get(), EngineRenderer::new);
        event.registerBlockEntityRenderer(RoboLeg.INTAKE_COMPRESSOR_ENTITY.get(),
                IntakeCompressorRenderer::new);
        event.registerBlockEntityRenderer(RoboLeg.LENS_ENTITY.get(), LaserLensRenderer::new);
        event.registerBlockEntityRenderer(RoboLeg.CAMERA_ENTITY.get(), CameraRenderer::new);
        event.registerBlockEntityRenderer(RoboLeg.ORNITHOPTER_ENTITY.get(),
                OrnithopterBearingRenderer::new);
        event.registerBlockEntityRenderer(RoboLeg.LEG_ENTITY.get(), LegRenderer::new);
        event.registerBlockEntityRenderer(RoboLeg.HOVER_ENTITY.get(), HoverRenderer::new);
        event.registerBlockEntityRenderer(RoboLeg.SYNC_ENTITY.get(),
                SynchronizerRenderer::new);
        event.registerBlockEntityRenderer(RoboLeg.TURRET_ENTITY.get(),
                TurretBearingRenderer::new);
        event.registerBlockEntityRenderer(RoboLeg.TURRET_PLATE_ENTITY.get(),
                TurretPlateRenderer::new);
        event.registerBlockEntityRenderer(RoboLeg.LASER_ENTITY.get(), LaserDrillRenderer::new);
        event.registerBlockEntityRenderer(RoboLeg.HOSE_ENTITY.get(), ItemHoseRenderer::new);
        event.registerBlockEntityRenderer(RoboLeg.FLUID_HOSE_ENTITY.get(), FluidHoseRenderer::new);
        event.registerBlockEntityRenderer(RoboLeg.HINGE_ENTITY.get(), AimHingeRenderer::new);
        event.registerBlockEntityRenderer(RoboLeg.HINGE_PLATE_ENTITY.get(), AimHingePlateRenderer::new);
        // The leg hinge and leg hinge plate types reuse the aim hinge renderers.
        event.registerBlockEntityRenderer(RoboLeg.LEG_HINGE_ENTITY.get(), AimHingeRenderer::new);
        event.registerBlockEntityRenderer(RoboLeg.LEG_HINGE_PLATE_ENTITY.get(), AimHingePlateRenderer::new);
        event.registerBlockEntityRenderer(RoboLeg.LEG_BALL_ENTITY.get(), LegBallRenderer::new);
        // The leg bearing and its plate reuse the turret bearing and turret plate renderers.
        event.registerBlockEntityRenderer(RoboLeg.LEG_BEARING_ENTITY.get(), TurretBearingRenderer::new);
        event.registerBlockEntityRenderer(RoboLeg.LEG_BEARING_PLATE_ENTITY.get(), TurretPlateRenderer::new);
    }
}

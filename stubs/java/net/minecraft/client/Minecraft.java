// Stand-in for Minecraft's client: the one client with its level, player, options, screen, font, sounds and particles.
package net.minecraft.client;

import java.io.File;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiSpriteManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.sounds.SoundManager;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.HitResult;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * One shared client whose tick runs only the window, the screen or the use and attack keys,
 * particles and sounds. It never advances the level, player or renderer, as Minecraft's tick does.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public HitResult hitResult;
    /** The game folder as FML has it when the client starts; the launcher may set it. */
    public File gameDirectory = FMLPaths.GAMEDIR.get().toFile();
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    /** Whether the game window has focus; a test may set it. */
    public boolean windowActive = true;
    /** The connection to the server; null until a test or the launcher joins a world. */
    public ClientPacketListener connection;
    private final ResourceManager resourceManager = new ReloadableResourceManager(PackType.CLIENT_RESOURCES);
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(font);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ModelManager modelManager = new ModelManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(modelManager);
    private final BlockColors blockColors = new BlockColors();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final GuiSpriteManager guiSprites = new GuiSpriteManager();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Closes the open screen (its removed hook runs), then opens and lays out the new one, unless the opening event is cancelled. */
    public void setScreen(Screen next) {
        // A screen a listener puts on the opening event is ignored here; NeoForge opens that
        // replacement instead.
        if (next != null && NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(next)).isCanceled()) return;
        if (screen != null) screen.removed();
        // Clearing to null with no level leaves no screen, where Minecraft opens its title screen,
        // or the death screen for a dead player.
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** One client tick of the vanilla parts: the window's events, the open screen or the use and attack keys, particles and sounds. */
    public void tick() {
        window.updateDisplay();
        if (screen != null) screen.tick();
        else handleKeybinds();
        particleEngine.tick();
        soundManager.tick();
    }

    /** Each click of use or attack asks the mods first; the use or attack itself is the server's and is not rebuilt here. */
    private void handleKeybinds() {
        while (options.keyAttack.consumeClick())
            NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(InteractionHand.MAIN_HAND, false));
        while (options.keyUse.consumeClick())
            NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(InteractionHand.MAIN_HAND, true));
    }

    public Window getWindow() {
        return window;
    }

    public boolean isWindowActive() {
        return windowActive;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public GuiSpriteManager getGuiSprites() {
        return guiSprites;
    }
}

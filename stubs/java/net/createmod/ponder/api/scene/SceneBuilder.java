// Stand-in for Ponder's SceneBuilder: keeps every instruction a storyboard gives, in order, in its scene.
package net.createmod.ponder.api.scene;

import java.util.function.Consumer;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.EntityElement;
import net.createmod.ponder.api.element.InputElementBuilder;
import net.createmod.ponder.api.element.ParticleEmitter;
import net.createmod.ponder.api.element.TextElementBuilder;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Every call only records a named instruction with its arguments in the scene. Nothing is placed,
 * shown or animated, unlike Ponder, whose instructions play out over the scene's ticks. idle,
 * addKeyframe, title and markAsFinished also set the scene's own totals and flags, so a test can
 * read them without walking the list.
 */
public class SceneBuilder {
    protected final PonderScene scene;
    private final OverlayInstructions overlay;
    private final EffectInstructions effects;
    private WorldInstructions world;

    public SceneBuilder(PonderScene scene) {
        this.scene = scene;
        this.overlay = new OverlayInstructions();
        this.effects = new EffectInstructions();
    }

    public PonderScene getScene() { return scene; }

    public WorldInstructions world() {
        if (world == null) world = new WorldInstructions();
        return world;
    }

    public OverlayInstructions overlay() { return overlay; }

    public EffectInstructions effects() { return effects; }

    public void title(String sceneId, String title) {
        scene.id = sceneId;
        scene.title = title;
        scene.add("title", sceneId, title);
    }

    public void configureBasePlate(int xOffset, int zOffset, int basePlateSize) {
        scene.add("configureBasePlate", xOffset, zOffset, basePlateSize);
    }

    public void scaleSceneView(float factor) { scene.add("scaleSceneView", factor); }

    public void setSceneOffsetY(float yOffset) { scene.add("setSceneOffsetY", yOffset); }

    public void showBasePlate() { scene.add("showBasePlate"); }

    public void idle(int ticks) {
        scene.idleTicks += ticks;
        scene.add("idle", ticks);
    }

    public void addKeyframe() {
        scene.keyframes++;
        scene.add("keyframe");
    }

    public void markAsFinished() {
        scene.finished = true;
        scene.add("markAsFinished");
    }

    public class WorldInstructions {
        public void showSection(Selection selection, Direction fadeInDirection) { scene.add("showSection", selection, fadeInDirection); }

        public ElementLink<WorldSectionElement> showIndependentSection(Selection selection, Direction fadeInDirection) {
            ElementLink<WorldSectionElement> link = new ElementLink<>(WorldSectionElement.class);
            scene.add("showIndependentSection", selection, fadeInDirection, link);
            return link;
        }

        public void hideSection(Selection selection, Direction fadeOutDirection) { scene.add("hideSection", selection, fadeOutDirection); }

        public void configureCenterOfRotation(ElementLink<WorldSectionElement> link, Vec3 anchor) {
            scene.add("configureCenterOfRotation", link, anchor);
        }

        public void rotateSection(ElementLink<WorldSectionElement> link, double xRotation, double yRotation, double zRotation, int duration) {
            scene.add("rotateSection", link, xRotation, yRotation, zRotation, duration);
        }

        public void setBlock(BlockPos pos, BlockState state, boolean spawnParticles) { scene.add("setBlock", pos, state, spawnParticles); }

        public void destroyBlock(BlockPos pos) { scene.add("destroyBlock", pos); }

        public void toggleRedstonePower(Selection selection) { scene.add("toggleRedstonePower", selection); }

        public ElementLink<EntityElement> createItemEntity(Vec3 location, Vec3 motion, ItemStack stack) {
            ElementLink<EntityElement> link = new ElementLink<>(EntityElement.class);
            scene.add("createItemEntity", location, motion, stack, link);
            return link;
        }

        public void modifyEntity(ElementLink<EntityElement> link, Consumer<Entity> entityCallBack) {
            scene.add("modifyEntity", link, entityCallBack);
        }

        public <T extends BlockEntity> void modifyBlockEntity(BlockPos position, Class<T> beType, Consumer<T> entityCallBack) {
            scene.add("modifyBlockEntity", position, beType, entityCallBack);
        }

        public <T extends BlockEntity> void modifyBlockEntityNBT(Selection selection, Class<T> beType, Consumer<CompoundTag> consumer) {
            scene.add("modifyBlockEntityNBT", selection, beType, consumer);
        }

        public HolderLookup.Provider getHolderLookupProvider() { return scene.registries; }
    }

    public class OverlayInstructions {
        public TextElementBuilder showText(int duration) {
            return new TextElementBuilder(scene, scene.add("showText", duration));
        }

        public void showOutline(PonderPalette color, Object slot, Selection selection, int duration) {
            scene.add("showOutline", color, slot, selection, duration);
        }

        public void showLine(PonderPalette color, Vec3 start, Vec3 end, int duration) { scene.add("showLine", color, start, end, duration); }

        public InputElementBuilder showControls(Vec3 sceneSpace, Pointing direction, int duration) {
            return new InputElementBuilder(scene.add("showControls", sceneSpace, direction, duration));
        }

        public void showCenteredScrollInput(BlockPos pos, Direction side, int duration) {
            scene.add("showCenteredScrollInput", pos, side, duration);
        }
    }

    public class EffectInstructions {
        public ParticleEmitter simpleParticleEmitter(ParticleOptions data, Vec3 motion) { return new ParticleEmitter(data, motion); }

        public void emitParticles(Vec3 location, ParticleEmitter emitter, float amountPerCycle, int cycles) {
            scene.add("emitParticles", location, emitter, amountPerCycle, cycles);
        }

        public void indicateSuccess(BlockPos pos) { scene.add("indicateSuccess", pos); }
    }
}

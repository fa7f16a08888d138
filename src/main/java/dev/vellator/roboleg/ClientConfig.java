/*
 * Declares the mod's client rendering options as one NeoForge config spec and gives each option a
 * typed getter. The static block builds the spec once, when the class loads. It opens a
 * "rendering" section, fills a "legs" and then a "wings" subsection, and closes all three before
 * it builds SPEC. This order means every value handle exists before any getter can run.
 */
package dev.vellator.roboleg;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Client-side rendering options. Each getter falls back to the default value
 * while the spec is not loaded yet.
 */
public final class ClientConfig {
    /**
     * Built last in the static block from every value below; its isLoaded flag decides what each
     * of the nine getters returns.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Ticks as a double in 0 to 8, default 3, stored under the key
     * rendering.legs.footSmoothingTicks.
     */
    public static final ModConfigSpec.DoubleValue FOOT_SMOOTHING;
    /**
     * Defined with no comment string; the range is 0 to 0.4 and the default is 0.25, under
     * rendering.wings.opacity.
     */
    public static final ModConfigSpec.DoubleValue TRAIL_OPACITY;
    // Strength of the view shake when a foot lands. 0 turns it off.
    public static final ModConfigSpec.DoubleValue CAMERA_SHAKE;
    public static final ModConfigSpec.BooleanValue WING_AFTERIMAGES;
    public static final ModConfigSpec.BooleanValue TRAIL_COPIES;
    // Draw mech models from a world-render hook instead of the block entity
    // pass: keeps them visible when their block is out of view.
    public static final ModConfigSpec.BooleanValue DRAW_WITHOUT_BASE;
    // Shock wave at the foot's ground contact.
    public static final ModConfigSpec.BooleanValue FOOTFALL_DUST;
    /**
     * Integer in 8 to 96, default 32, stored under rendering.wings.distance.
     */
    public static final ModConfigSpec.IntValue TRAIL_DISTANCE;
    /**
     * Integer in 1 to 256, default 96, stored under rendering.wings.minimumRpm.
     */
    public static final ModConfigSpec.IntValue TRAIL_MIN_RPM;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Each translation call labels the section or value defined right after it. Every push
        // here needs a matching pop before build.
        builder.translation("config.roboleg.client.rendering").push("rendering");

        builder.translation("config.roboleg.client.legs").push("legs");
        FOOT_SMOOTHING = builder.translation("config.roboleg.client.footSmoothingTicks")
                .comment("Visual foot interpolation duration in ticks; 0 disables smoothing.")
                .defineInRange("footSmoothingTicks", 3.0, 0.0, 8.0);
        DRAW_WITHOUT_BASE = builder.translation("config.roboleg.client.drawWithoutBase")
                .comment("Draw legs and hover pods from a world-render hook, so they stay visible when their base block is out of view. Turn off to use the ordinary block entity pass.")
                .define("drawWithoutBase", true);
        FOOTFALL_DUST = builder.translation("config.roboleg.client.footfallDust")
                .comment("A shock wave where a mech's foot lands, tinted after the ground; water splashes.")
                .define("footfallDust", true);
        CAMERA_SHAKE = builder.translation("config.roboleg.client.cameraShake")
                .comment("How much the view shakes when a mech's foot lands nearby, more for heavier machines; 0 turns it off.")
                .defineInRange("cameraShake", 1.0, 0.0, 2.0);
        // Closes "legs", so the wing entries become a sibling section under rendering rather than
        // nesting inside legs.
        builder.pop();

        builder.translation("config.roboleg.client.wings").push("wings");
        WING_AFTERIMAGES = builder
                .translation("config.roboleg.client.wingAfterimages")
                .comment("Two translucent trails behind fast strokes. Visual only.")
                .define("afterimages", true);
        TRAIL_OPACITY = builder
                .translation("config.roboleg.client.trailOpacity")
                .defineInRange("opacity", 0.25, 0.0, 0.4);
        TRAIL_DISTANCE = builder
                .translation("config.roboleg.client.trailDistance")
                .defineInRange("distance", 32, 8, 96);
        TRAIL_MIN_RPM = builder
                .translation("config.roboleg.client.trailMinRpm")
                .defineInRange("minimumRpm", 96, 1, 256);
        TRAIL_COPIES = builder
                .translation("config.roboleg.client.trailCopies")
                .comment("Draw translucent copies of the real wing instead of the simple fan volume. Costs more; far away the fan is used anyway.")
                .define("copies", true);
        builder.pop();
        // This second pop closes "rendering". Three pushes and three pops return the builder to
        // the root before build.
        builder.pop();
        SPEC = builder.build();
    }

    public static double footSmoothing() {
        // Every getter follows this pattern: before the spec loads, footSmoothing returns the
        // default 3.0, and after loading it returns the configured value.
        return SPEC.isLoaded() ? FOOT_SMOOTHING.get() : FOOT_SMOOTHING.getDefault();
    }

    public static boolean afterimages() {
        return SPEC.isLoaded() ? WING_AFTERIMAGES.get() : WING_AFTERIMAGES.getDefault();
    }

    public static double trailOpacity() {
        return SPEC.isLoaded() ? TRAIL_OPACITY.get() : TRAIL_OPACITY.getDefault();
    }

    public static int trailDistance() {
        return SPEC.isLoaded() ? TRAIL_DISTANCE.get() : TRAIL_DISTANCE.getDefault();
    }

    public static boolean trailCopies() {
        return SPEC.isLoaded() ? TRAIL_COPIES.get() : TRAIL_COPIES.getDefault();
    }

    public static int trailMinRpm() {
        return SPEC.isLoaded() ? TRAIL_MIN_RPM.get() : TRAIL_MIN_RPM.getDefault();
    }

    public static boolean drawWithoutBase() {
        return SPEC.isLoaded() ? DRAW_WITHOUT_BASE.get() : DRAW_WITHOUT_BASE.getDefault();
    }

    public static boolean footfallDust() {
        return SPEC.isLoaded() ? FOOTFALL_DUST.get() : FOOTFALL_DUST.getDefault();
    }

    public static double cameraShake() {
        return SPEC.isLoaded() ? CAMERA_SHAKE.get() : CAMERA_SHAKE.getDefault();
    }

    /**
     * Private, so the class can't be instantiated from outside; it holds only static members.
     */
    private ClientConfig() {
    }
}

package dev.vellator.roboleg;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.resources.ResourceLocation;

/** Partial models for the leg shafts and the computer rotor. */
public final class LegPartials {

    /**
     * Each partial is created once, when this class first loads; init only forces that load.
     */
    public static final PartialModel ADVANCED_SHAFT = PartialModel.of(
            ResourceLocation.fromNamespaceAndPath("roboleg", "block/articulated_leg_shaft"));
    public static final PartialModel COMPUTER_SHAFT = PartialModel.of(
            ResourceLocation.fromNamespaceAndPath("roboleg", "block/leg_computer_shaft"));
    public static final PartialModel COMPUTER_ROTOR = PartialModel.of(
            ResourceLocation.fromNamespaceAndPath("roboleg", "block/leg_computer_rotor"));

    /** Loads this class so the partials above are created. */
    public static void init() {
    }

    private LegPartials() {
    }
}

/*
 * Registers Create-style item descriptions for the mod's items. items() gathers the items, and
 * register() attaches one standard-palette description modifier to each.
 */
package dev.vellator.roboleg;

import com.simibubi.create.foundation.item.ItemDescription;
import com.simibubi.create.foundation.item.TooltipModifier;

import java.util.List;

import net.createmod.catnip.lang.FontHelper;
import net.minecraft.world.item.Item;

/** Create-style item descriptions for the mod's items. */
public final class RoboLegTooltips {
    /**
     * Builds a new immutable list on each call, with each item fetched at that moment. List.of
     * throws if any entry is null.
     */
    public static List<Item> items() {
        return List.of(RoboLeg.ENGINE_CONTROLLER_ITEM.get(),
                RoboLeg.ENGINE_MODULE_ITEM.get(), RoboLeg.INTAKE_COMPRESSOR_ITEM.get(),
                RoboLeg.ARTICULATED_LEG_ITEM.get(), RoboLeg.COPYCAT_LEG_ITEM.get(),
                RoboLeg.LEG_HIP_ITEM.get(), RoboLeg.LEG_HINGE_ITEM.get(),
                RoboLeg.LEG_BEARING_ITEM.get(), RoboLeg.LEG_BALL_ITEM.get(),
                RoboLeg.LEG_FOOT_ITEM.get(), RoboLeg.HOVER_ITEM.get(),
                RoboLeg.SYNC_ITEM.get(), RoboLeg.SYNC_B_ITEM.get(),
                RoboLeg.SYNC_C_ITEM.get(), RoboLeg.TURRET_ITEM.get(),
                RoboLeg.HINGE_ITEM.get(), RoboLeg.LASER_ITEM.get(),
                RoboLeg.EXPANDING_LENS_ITEM.get(), RoboLeg.RANGE_LENS_ITEM.get(),
                RoboLeg.HOSE_ITEM.get(), RoboLeg.FLUID_HOSE_ITEM.get(),
                RoboLeg.ADVANCED_LINK_ITEM.get(), RoboLeg.SWITCHING_KEY.get(),
                RoboLeg.ANALOG_REMOTE.get(), RoboLeg.ADVANCED_BUTTON_ITEM.get(),
                RoboLeg.ADVANCED_LEVER_ITEM.get(), RoboLeg.CAMERA_ITEM.get(),
                RoboLeg.ORNITHOPTER_ITEM.get());
    }

    /**
     * This must run only after every listed item exists, since items() fetches each one.
     */
    static void register() {
        for (Item item : items())
            TooltipModifier.REGISTRY.register(item, new ItemDescription.Modifier(item, FontHelper.Palette.STANDARD_CREATE));
    }

    /**
     * The private constructor blocks instances, because the class only offers static methods.
     */
    private RoboLegTooltips() {
    }
}

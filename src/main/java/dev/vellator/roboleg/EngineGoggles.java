/*
 * Builds the goggle tooltip lines for engine blocks with Create's language helpers. row and status
 * resolve their keys under the goggle.roboleg.engine prefix, and value styles an argument before
 * it goes into a row. time and heat combine the two to show burn time and heat.
 */
package dev.vellator.roboleg;

import com.simibubi.create.foundation.utility.CreateLang;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Goggle tooltip lines for engine blocks. */
final class EngineGoggles {
    static void generator(List<Component> lines, float capacity) {
        // Adds the generator header and the capacity label, then the stress amount with the
        // current-speed note, indented one level.
        CreateLang.translate("gui.goggles.generator_stats").style(ChatFormatting.WHITE).forGoggles(lines);
        CreateLang.translate("tooltip.capacityProvided").style(ChatFormatting.GRAY).forGoggles(lines);
        CreateLang.number(capacity).translate("generic.unit.stress").style(ChatFormatting.AQUA).space()
                .add(CreateLang.translate("gui.goggles.at_current_speed").style(ChatFormatting.DARK_GRAY))
                .forGoggles(lines, 1);
    }

    static void title(List<Component> lines, String key) {
        CreateLang.builder().add(Component.translatable(key)).text(":").style(ChatFormatting.WHITE).forGoggles(lines);
    }

    static Component value(Object text, ChatFormatting color) {
        // Components are copied, so restyling leaves the caller's instance unchanged; anything
        // else becomes literal text through String.valueOf.
        MutableComponent component = text instanceof Component c ? c.copy() : Component.literal(String.valueOf(text));
        return component.withStyle(color);
    }

    static void row(List<Component> lines, String key, Object... args) {
        CreateLang.builder().add(Component.translatable("goggle.roboleg.engine." + key, args))
                .style(ChatFormatting.GRAY).forGoggles(lines);
    }

    static void status(List<Component> lines, String key, ChatFormatting color) {
        CreateLang.builder().add(Component.translatable("goggle.roboleg.engine." + key))
                .style(color).forGoggles(lines);
    }

    static void time(List<Component> lines, double ticks) {
        row(lines, "burn_time", value(EngineFuelBudget.time(ticks), ChatFormatting.AQUA));
    }

    static void heat(List<Component> lines, double heat) {
        // Heat is a fraction shown as a truncated percentage, so 0.756 shows as 75; at 0.75 and
        // above it turns red, otherwise gold.
        row(lines, "heat", value((int) (heat * 100), heat >= 0.75 ? ChatFormatting.RED : ChatFormatting.GOLD));
    }
}

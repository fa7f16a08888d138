/*
 * An item that stores a synchronizer link UUID in its custom data. Using it on a synchronizer
 * block binds it. Using it in the air opens that synchronizer's remote screen, or clears the
 * binding when sneaking. `holding` lets other code check whether a player carries a remote bound
 * to a given id.
 */
package dev.vellator.roboleg;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** Remote bound to a synchronizer through custom data. */
public final class AnalogRemoteItem extends Item {
    static final double RANGE = 128.0;
    private static final String BOUND = "RoboLegRemote";

    public AnalogRemoteItem() {
        super(new Properties().stacksTo(1));
    }

    /**
     * Returns null when the stack has no stored UUID.
     */
    static UUID bound(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.hasUUID(BOUND) ? tag.getUUID(BOUND) : null;
    }

    /**
     * Checks both the main hand and the off hand.
     */
    static boolean holding(Player player, UUID brain) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.getItem() instanceof AnalogRemoteItem && brain.equals(bound(stack))) return true;
        }
        return false;
    }

    @Override public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        Player player = context.getPlayer();
        // Anything other than a non-spectator player clicking a SynchronizerEntity passes to
        // normal use.
        if (player == null || player.isSpectator() || !(context.getLevel().getBlockEntity(context.getClickedPos()) instanceof SynchronizerEntity brain))
            return InteractionResult.PASS;
        // The client reports success without binding; only the server creates and stores the link.
        if (context.getLevel().isClientSide) return InteractionResult.SUCCESS;
        var link = ModuleNetwork.link(brain);
        // No link can be made for this synchronizer, so nothing is written to the stack.
        if (link == null) return InteractionResult.FAIL;
        ModuleNetwork.register(link);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putUUID(BOUND, link.id));
        say(player, "bound");
        return InteractionResult.CONSUME;
    }

    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player.isSpectator()) return InteractionResultHolder.pass(stack);
        // The 10-tick cooldown applies to every non-spectator use, including unbound and failed
        // ones.
        player.getCooldowns().addCooldown(this, 10);
        // Only the server acts, so messages and screen opening are not duplicated on the client.
        if (player instanceof ServerPlayer online) {
            UUID id = bound(stack);
            if (id == null) say(player, "unbound");
            else if (player.isShiftKeyDown()) {
                CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.remove(BOUND));
                say(player, "cleared");
            } else if (ModuleNetwork.find(level, id) instanceof ModuleLinkBehaviour link && link.blockEntity instanceof SynchronizerEntity brain) brain.openRemote(online);
            else say(player, "missing");
        }
        return InteractionResultHolder.pass(stack);
    }

    private static void say(Player player, String key) {
        // Passing true shows the message above the hotbar instead of in chat.
        player.displayClientMessage(Component.translatable("message.roboleg.remote." + key), true);
    }
}

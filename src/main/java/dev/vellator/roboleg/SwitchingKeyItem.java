/*
 * Lets a player link module blocks to a controller (a synchronizer or advanced control block) in
 * two ways. A plain click on a controller stores its id and dimension in the player's persistent
 * data. A later click on a module binds it to that stored controller if it is in the same
 * dimension, and a sneak-click on a module detaches it. link instead joins two picked positions
 * directly, with the one controller among them as host. sync copies whether a selection exists
 * into the stack's custom data, so the stack can show it, and a sneak-use in the air clears the
 * selection.
 */
package dev.vellator.roboleg;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class SwitchingKeyItem extends Item
{
    static final double DRAG_RANGE = 16;


    public SwitchingKeyItem()
    {
        // A stack size of one gives each key its own custom-data binding flag.
        super(new Properties().stacksTo(1));
    }


    public static boolean binding(ItemStack stack)
    {
        // A stack without custom data reads as the empty tag, where the missing flag reads as
        // false.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
            .copyTag().getBoolean("RoboLegBinding");
    }

    /**
     * Mirrors whether the player has a controller selected in the current dimension
     * into the stack's binding flag.
     */
    private static void sync(ItemStack stack, Player player)
    {
        CompoundTag data = player.getPersistentData();

        // only controller to be linked, the synchronizer or advanced module control block:
        var connected = data.hasUUID("RoboLegLinkController")
            && data.getString("RoboLegLinkDimension").equals(
            player.level().dimension().location().toString());

        // The stack is written only when the flag changes, so the per-tick call leaves an
        // unchanged stack alone.
        if (binding(stack) != connected) {
            CustomData.update(DataComponents.CUSTOM_DATA, stack,
                tag -> tag.putBoolean("RoboLegBinding", connected));
        }
    }

    /** 用于判断是否为模块化控制的target */
    static boolean controller(BlockEntity be)
    {
        return be instanceof SynchronizerEntity || be instanceof AdvancedControlEntity;
    }

    static boolean holding(Player player)
    {
        return player.getMainHandItem().is(RoboLeg.SWITCHING_KEY.get())
            || player.getOffhandItem().is(RoboLeg.SWITCHING_KEY.get());
    }

    /**
     * Links two module blocks picked by the player; exactly one of them must be a controller.
     */
    static void link(ServerPlayer player, BlockPos from, BlockPos to)
    {
        Level level = player.level();

        // Every check must pass before any block entity is read. Unloaded chunks are skipped, so
        // neither lookup can pull a chunk in.
        if (!holding(player) || !player.mayBuild() || player.isSpectator()
            || !level.hasChunkAt(from) || !level.hasChunkAt(to)) {
            return;
        }

        var first = level.getBlockEntity(from);
        var second = level.getBlockEntity(to);

        // Both positions must hold blocks that take part in the module network; any other block
        // ends the action with no message.
        var a = ModuleNetwork.link(first);
        var b = ModuleNetwork.link(second);
        if (a == null || b == null) return;

        // 两个方块都必须在玩家 20 格以内
        final double MAX_LINK_DIST_SQ = 20.0 * 20.0;
        Vec3 playerPos = player.getEyePosition();
        if (ModuleNetwork.center(first).distanceToSqr(playerPos) > MAX_LINK_DIST_SQ
                || ModuleNetwork.center(second).distanceToSqr(playerPos) > MAX_LINK_DIST_SQ) return;

        // 如果是重复点击同一个方块，视为取消连接
        if (from.equals(to)) {
            // Picking a controller twice does nothing, so a controller is never detached this way.
            if (!controller(first)) {
                ModuleNetwork.detach(first);
                player.displayClientMessage(Component.translatable("message.roboleg.module.detached"), true);
            }
            return;
        }

        ModuleNetwork.register(a);
        ModuleNetwork.register(b);
        // The host is set only when exactly one of the two is a controller. With two controllers
        // or none it stays null, both instanceof tests fail, linked is false and the player sees
        // the invalid message.
        BlockEntity host = controller(first) && !controller(second) ? first
            : controller(second) && !controller(first) ? second : null;
        var part = host == first ? second : first;
        boolean linked = host instanceof SynchronizerEntity brain ? ModuleNetwork.bind(brain, part)
            : host instanceof AdvancedControlEntity cpu && ModuleNetwork.bind(cpu, part);
        player.displayClientMessage(Component.translatable(linked
            ? "message.roboleg.module.bound" : "message.roboleg.module.invalid"), true);
    }

    @Override
    public InteractionResult useOn(UseOnContext context)
    {
        var player = context.getPlayer();
        // Returning PASS lets the click fall through to the block's own handling.
        if (player == null || !player.mayBuild() || player.isSpectator()) {
            return InteractionResult.PASS;
        }

        var clicked = context.getLevel().getBlockEntity(context.getClickedPos());
        var link = ModuleNetwork.link(clicked);
        // A sneak-click on a controller also passes, so it neither selects nor detaches anything.
        if (link == null || (player.isShiftKeyDown() && controller(clicked))) {
            return InteractionResult.PASS;
        }

        // On the client the click only reports success; state changes happen on the server.
        if (context.getLevel().isClientSide) return InteractionResult.SUCCESS;
        ModuleNetwork.register(link);
        var data = player.getPersistentData();
        String message;
        if (controller(clicked)) {
            data.putUUID("RoboLegLinkController", link.id);
            data.putString("RoboLegLinkDimension", context.getLevel().dimension().location().toString());
            message = "selected";
        } else if (player.isShiftKeyDown()) {
            ModuleNetwork.detach(clicked);
            message = "detached";
        } else {
            // A stored controller from another dimension counts as no selection, so the bind is
            // skipped and the result is invalid.
            var host = data.hasUUID("RoboLegLinkController")
                && data.getString("RoboLegLinkDimension").equals(context.getLevel().dimension().location().toString())
                ? ModuleNetwork.find(context.getLevel(), data.getUUID("RoboLegLinkController")) : null;
            boolean bound = host != null && (host.blockEntity instanceof SynchronizerEntity brain
                && ModuleNetwork.bind(brain, clicked) || host.blockEntity instanceof AdvancedControlEntity cpu
                && ModuleNetwork.bind(cpu, clicked));
            message = bound ? "bound" : "invalid";
        }
        // The flag is updated right away instead of waiting for the next inventory tick.
        sync(context.getItemInHand(), player);
        player.displayClientMessage(Component.translatable("message.roboleg.module." + message), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean active)
    {
        // The flag is kept only on the server, and only for player holders.
        if (level.isClientSide || !(entity instanceof Player player)) return;
        sync(stack, player);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand)
    {
        var stack = player.getItemInHand(hand);
        // Without sneaking the use passes, so an accidental right-click does not clear the
        // selection.
        if (!player.isShiftKeyDown()) return InteractionResultHolder.pass(stack);

        if (!level.isClientSide) {
            player.getPersistentData().remove("RoboLegLinkController");
            player.getPersistentData().remove("RoboLegLinkDimension");
            sync(stack, player);
            player.displayClientMessage(Component.translatable("message.roboleg.module.cancelled"), true);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @EventBusSubscriber(modid = "roboleg")
    public static final class Events
    {
        @SubscribeEvent
        public static void use(PlayerInteractEvent.RightClickBlock event)
        {
            // 拦截原版方块逻辑
            if (!event.getItemStack().is(RoboLeg.SWITCHING_KEY.get())) return;

            // useOn runs before the clicked block's own interaction. When it consumes the action,
            // the event is cancelled so the block does not also react; PASS results let the normal
            // handling continue.
            var result = RoboLeg.SWITCHING_KEY.get().useOn(new UseOnContext(
                event.getEntity(), event.getHand(), event.getHitVec()));
            if (result.consumesAction()) {
                event.setCanceled(true);
                event.setCancellationResult(result);
            }
        }
    }
}

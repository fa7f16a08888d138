/*
 * Test helpers that drive one booted game as the player would: each accessor goes through boot(),
 * clicks are sent through the player's game mode as real block interactions, and area() hands out
 * patches of the shared level. Tests build blocks with these helpers, tick the game, then read
 * block state, chat messages or the client's copy of a block entity.
 */
package dev.vellator.roboleg;

import com.simibubi.create.AllItems;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.Launcher;

/** The booted game the tests act on, and the player's plain actions in it. */
final class Game {
    /**
     * Count of patches handed out so far; it sets the x offset of the next one.
     */
    private static int areas;

    private Game() {}

    static Launcher boot() {
        return Launcher.boot(Path.of("target", "run"));
    }

    static ServerLevel level() { return boot().serverLevel; }

    static ServerPlayer player() { return boot().player; }

    /** A fresh patch of the shared level, far from every other test's. */
    static synchronized BlockPos area() {
        return new BlockPos(1000 + 256 * areas++, 64, 1000);
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) boot().tick();
    }

    /** The player right-clicks a face of a block holding the stack, sneaking or not, as the game runs it. */
    static InteractionResult click(BlockPos pos, Direction face, ItemStack held, boolean sneak) {
        ServerPlayer player = player();
        player.setShiftKeyDown(sneak);
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // Aims at the middle of the clicked face: for the UP face of (0, 64, 0) the centre (0.5,
        // 64.5, 0.5) plus half the normal gives (0.5, 65, 0.5).
        Vec3 hit = Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(face.getNormal()).scale(0.5));
        try {
            return player.gameMode.useItemOn(player, level(), held, InteractionHand.MAIN_HAND,
                    new BlockHitResult(hit, face, pos, false));
        } finally {
            // Sneaking is reset even if the click throws, so a later click never inherits it; the
            // held stack stays in the hand.
            player.setShiftKeyDown(false);
        }
    }

    /** Places the item's block against a face of a block, as the player would; returns where it went. */
    static BlockPos place(ItemLike item, BlockPos against, Direction face) {
        click(against, face, new ItemStack(item), false);
        // The returned position is worked out from the face, not read back from the level.
        return against.relative(face);
    }

    static InteractionResult wrench(BlockPos pos, Direction face, boolean sneak) {
        return click(pos, face, new ItemStack(AllItems.WRENCH.get()), sneak);
    }

    static BlockState state(BlockPos pos) { return level().getBlockState(pos); }

    /** The text of the last message the player was shown. */
    static String lastMessage() {
        // Fails with an index error if the player has never been shown a message.
        var messages = player().messages;
        return messages.get(messages.size() - 1).getString();
    }

    /** The client's copy of the block entity at {@code pos}, after one tick has sent the client what changed. */
    static net.minecraft.world.level.block.entity.BlockEntity sent(BlockPos pos) {
        // The tick comes first so the server's changes reach the client level before it is read.
        tick(1);
        return net.minecraft.client.Minecraft.getInstance().level.getBlockEntity(pos);
    }
}

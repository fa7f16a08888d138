package dev.vellator.roboleg;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server side of footfall feedback: finds the ground under a landing foot and tells nearby clients,
 *  which draw the dust and splashes themselves. */
final class FootfallParticles {
    /**
     * Top is the world Y of the collision face the foot lands on.
     */
    private record Ground(BlockState state, double top) {}

    static void emit(ServerLevel level, Vec3 foot, double mass, boolean light) {
        Ground ground = ground(level, foot);
        float strength = (float) Footfall.strength(mass);
        // A foot over solid ground lands on the top face found; otherwise the raw foot position is sent.
        Vec3 at = ground == null ? foot : new Vec3(foot.x, ground.top(), foot.z);
        // Clients within at least 64 blocks receive it, or farther when the reach is larger. A
        // state id of -1 tells them no ground was found.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z,
                Math.max(64, Footfall.reach(strength)),
                new SyncPackets.Footfall(at, ground == null ? -1 : Block.getId(ground.state()), strength, light));
    }

    /** Highest collision top face under the foot, searched from just above it down three blocks and
     *  kept within a small band around the foot's height; null when there is none. */
    private static Ground ground(ServerLevel level, Vec3 foot) {
        // The search starts 0.3 above the foot, so a foot sunk into a block still finds that
        // block's top.
        BlockPos from = BlockPos.containing(foot.add(0, 0.3, 0));
        Ground best = null;
        for (int depth = 0; depth < 3; depth++) {
            BlockPos pos = from.below(depth);
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.getRenderShape() == RenderShape.INVISIBLE) continue;
            // Foot position in block-local coordinates, to compare against the shape's boxes.
            double x = foot.x - pos.getX();
            double z = foot.z - pos.getZ();
            for (AABB box : state.getCollisionShape(level, pos).toAabbs()) {
                double top = pos.getY() + box.maxY;
                if (x < box.minX || x > box.maxX || z < box.minZ || z > box.maxZ) continue;
                // Only tops from 0.7 below to 0.35 above the foot count.
                if (top > foot.y + 0.35 || top < foot.y - 0.7) continue;
                // Across all three blocks and all their boxes, the highest accepted top wins.
                if (best == null || top > best.top()) best = new Ground(state, top);
            }
        }
        return best;
    }

    private FootfallParticles() {}
}

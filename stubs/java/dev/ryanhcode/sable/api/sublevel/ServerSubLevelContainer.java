// Stand-in for Sable's server container: makes sub-levels from blocks of the level, puts them back, and steps their physics each server tick.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.SubLevelPlot;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;


public class ServerSubLevelContainer extends SubLevelContainer {
    /** Block update flags for moving a block: tell clients, skip shape updates, as a piston move. */
    private static final int MOVE_FLAGS = 2 | 16 | 64;

    static {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> {
            for (SubLevelContainer container : all())
                if (container instanceof ServerSubLevelContainer server) {
                    server.physicsSystem().tick();
                    server.sendToClient();
                }
        });
    }

    private final SubLevelPhysicsSystem physics;

    ServerSubLevelContainer(ServerLevel level) {
        super(level);
        this.physics = new SubLevelPhysicsSystem(level, this);
    }

    public SubLevelPhysicsSystem physicsSystem() { return physics; }

    @Override public ServerLevel getLevel() { return (ServerLevel) level; }

    @Override
    public Collection<ServerSubLevel> getAllSubLevels() {
        List<ServerSubLevel> all = new ArrayList<>();
        for (SubLevel sub : subLevels.values()) all.add((ServerSubLevel) sub);
        return all;
    }

    /**
     * Makes a sub-level of {@code blocks} (positions in the level, or in the plot of the sub-level
     * holding {@code origin}): they move into a new plot, where {@code origin} lands on the plot's
     * centre, and the pose keeps them where they stood. {@code blocks} may be empty.
     */
    public ServerSubLevel assemble(BlockPos origin, Collection<BlockPos> blocks) {
        SubLevel parent = getContaining(origin);
        SubLevelPlot plot = newPlot();
        BlockPos center = plot.center(origin.getY());
        BlockPos offset = center.subtract(origin);
        ServerSubLevel sub = new ServerSubLevel(UUID.randomUUID(), getLevel(), plot);
        add(sub);
        for (BlockPos from : blocks) {
            BlockPos to = from.offset(offset);
            move(from, to);
            plot.addBlock(to);
        }
        Pose3d pose = sub.logicalPose();
        pose.rotationPoint().set(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5);
        pose.position().set(origin.getX() + 0.5, origin.getY() + 0.5, origin.getZ() + 0.5);
        if (parent != null) {
            parent.logicalPose().transformPosition(pose.position());
            pose.orientation().set(parent.logicalPose().orientation());
        }
        sub.lastPose().set(pose);
        return sub;
    }

    /**
     * Puts the blocks of {@code sub} back where its pose places them: into the world, or into the
     * plot of {@code into} when given. A block whose place is taken drops as an item. The sub-level is removed.
     */
    public void disassemble(ServerSubLevel sub, SubLevel into) {
        Pose3d pose = sub.logicalPose();
        List<BlockPos> order = new ArrayList<>(sub.getPlot().getBlocks());
        order.sort(Comparator.comparingInt(BlockPos::getY));
        Map<BlockPos, BlockPos> targets = new LinkedHashMap<>();
        for (BlockPos from : order) {
            Vec3 world = pose.transformPosition(from.getCenter());
            if (into != null) world = into.logicalPose().transformPositionInverse(world);
            targets.put(from, BlockPos.containing(world));
        }
        removeSubLevel(sub);
        for (Map.Entry<BlockPos, BlockPos> e : targets.entrySet()) {
            if (level.getBlockState(e.getValue()).canBeReplaced()) move(e.getKey(), e.getValue());
            else level.destroyBlock(e.getKey(), true);
        }
        if (into != null) for (BlockPos to : targets.values()) into.getPlot().addBlock(to);
    }

    /**
     * Sable's tracking: when the connected player is in this level, each sub-level goes to the client's level as a client
     * sub-level with the same id and plot, its blocks coming as any block does, and its last and logical pose every tick;
     * it leaves when it goes here.
     */
    void sendToClient() {
        Level client = NetworkRegistry.clientLevelFor(level);
        if (client == null) return;
        SubLevelContainer mirror = getContainer(client);
        for (SubLevel copy : mirror.getAllSubLevels())
            if (getSubLevel(copy.getUniqueId()) == null) mirror.removeSubLevel(copy);
        for (SubLevel sub : subLevels.values()) {
            SubLevel copy = mirror.getSubLevel(sub.getUniqueId());
            if (copy == null) mirror.add(copy = new ClientSubLevel(sub.getUniqueId(), mirror.getLevel(),
                    new SubLevelPlot(mirror.getLevel(), sub.getPlot().getIndex())));
            for (BlockPos pos : sub.getPlot().getBlocks()) copy.getPlot().addBlock(pos);
            copy.lastPose().set(sub.lastPose());
            copy.logicalPose().set(sub.logicalPose());
        }
    }

    /** Moves one block with its block entity's data, without drops. */
    private void move(BlockPos from, BlockPos to) {
        Level l = level;
        BlockState state = l.getBlockState(from);
        BlockEntity be = l.getBlockEntity(from);
        CompoundTag data = be == null ? null : be.saveWithFullMetadata(l.registryAccess());
        if (be != null) l.removeBlockEntity(from);
        l.setBlock(from, Blocks.AIR.defaultBlockState(), MOVE_FLAGS);
        l.setBlock(to, state, MOVE_FLAGS);
        if (data != null && l.getBlockEntity(to) instanceof BlockEntity moved) moved.loadWithComponents(data, l.registryAccess());
    }
}

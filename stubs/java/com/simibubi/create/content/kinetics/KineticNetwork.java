// Stand-in for Create's KineticNetwork: connected kinetic blocks sharing one source's speed; sums stress and capacity and marks itself overstressed.
package com.simibubi.create.content.kinetics;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class KineticNetwork {
    private static final Map<LevelAccessor, Map<Long, KineticNetwork>> NETWORKS = new WeakHashMap<>();

    public final Long id;
    /** Stress per rpm of each member. */
    private final Map<KineticBlockEntity, Float> members = new LinkedHashMap<>();
    /** Capacity per rpm of each source. */
    private final Map<KineticBlockEntity, Float> sources = new LinkedHashMap<>();
    private float currentStress;
    private float currentCapacity;
    private boolean overstressed;

    public KineticNetwork(Long id) { this.id = id; }

    public static KineticNetwork get(LevelAccessor level, Long id) {
        return NETWORKS.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(id, KineticNetwork::new);
    }

    public void add(KineticBlockEntity be) {
        members.put(be, be.calculateStressApplied());
        if (be instanceof GeneratingKineticBlockEntity generator)
            sources.put(be, generator.calculateAddedStressCapacity());
    }

    public void remove(KineticBlockEntity be) {
        members.remove(be);
        sources.remove(be);
    }

    public void updateStressFor(KineticBlockEntity be, float stress) {
        members.put(be, stress);
        updateStress();
    }

    public void updateCapacityFor(KineticBlockEntity be, float capacity) {
        sources.put(be, capacity);
        updateStress();
    }

    private float calculateStress() {
        float total = 0;
        for (Map.Entry<KineticBlockEntity, Float> e : members.entrySet())
            total += e.getValue() * Math.abs(e.getKey().getTheoreticalSpeed());
        return total;
    }

    private float calculateCapacity() {
        float total = 0;
        for (Map.Entry<KineticBlockEntity, Float> e : sources.entrySet())
            if (e.getKey() instanceof GeneratingKineticBlockEntity generator)
                total += e.getValue() * Math.abs(generator.getGeneratedSpeed());
        return total;
    }

    /** Sums stress and capacity and tells every member whether the network is overstressed. */
    public void updateStress() {
        currentStress = calculateStress();
        currentCapacity = calculateCapacity();
        overstressed = currentStress > currentCapacity;
        for (KineticBlockEntity be : members.keySet()) {
            boolean changed = be.isOverStressed() != overstressed || be.stress != currentStress || be.capacity != currentCapacity;
            be.setOverStressed(overstressed);
            be.stress = currentStress;
            be.capacity = currentCapacity;
            be.networkSize = members.size();
            if (changed) be.sendData();
        }
    }

    /** The member connected to be through the face d: both blocks have a shaft on the shared face. */
    public static KineticBlockEntity neighbour(KineticBlockEntity be, Direction d) {
        Level level = be.getLevel();
        BlockPos pos = be.getBlockPos();
        // A removed block entity keeps the state it had, so its old neighbours can still be found.
        BlockState state = level.getBlockEntity(pos) == be ? level.getBlockState(pos) : be.getBlockState();
        if (!(state.getBlock() instanceof IRotate rotate) || !rotate.hasShaftTowards(level, pos, state, d)) return null;
        BlockPos next = pos.relative(d);
        if (!level.hasChunkAt(next)) return null;
        BlockEntity other = level.getBlockEntity(next);
        if (!(other instanceof KineticBlockEntity kinetic) || kinetic.detached || kinetic.isRemoved()) return null;
        BlockState otherState = level.getBlockState(next);
        if (!(otherState.getBlock() instanceof IRotate otherRotate) || !otherRotate.hasShaftTowards(level, next, otherState, d.getOpposite()))
            return null;
        return kinetic;
    }

    /** Leaves the network: the blocks on each side are worked out again without this one. */
    public static void detach(KineticBlockEntity be) {
        List<KineticBlockEntity> around = new ArrayList<>();
        for (Direction d : Direction.values()) {
            KineticBlockEntity n = neighbour(be, d);
            if (n != null) around.add(n);
        }
        leave(be);
        be.detached = true;
        reset(be);
        for (KineticBlockEntity n : around)
            if (!n.isRemoved()) propagate(n.getLevel(), n.getBlockPos());
    }

    /** Works out again the rotation at pos and at each kinetic block beside it. */
    public static void reconnect(Level level, BlockPos pos) {
        propagate(level, pos);
        for (Direction d : Direction.values())
            if (level.getBlockEntity(pos.relative(d)) instanceof KineticBlockEntity) propagate(level, pos.relative(d));
    }

    /**
     * Works out the rotation of every block connected to pos: the first source found with a non-zero
     * generated speed drives them all at that speed; without one they stop.
     */
    public static void propagate(Level level, BlockPos start) {
        if (!(level.getBlockEntity(start) instanceof KineticBlockEntity first) || first.detached) return;
        Set<KineticBlockEntity> component = collect(first);
        GeneratingKineticBlockEntity driver = null;
        for (KineticBlockEntity be : component) {
            leave(be);
            // In this stub only the first source with a non-zero speed drives the group and other
            // sources are ignored; Create breaks a block when two sources would drive it at
            // conflicting speeds.
            if (driver == null && be instanceof GeneratingKineticBlockEntity generator && generator.getGeneratedSpeed() != 0)
                driver = generator;
        }
        if (driver == null) {
            for (KineticBlockEntity be : component) reset(be);
            return;
        }
        float speed = driver.getGeneratedSpeed();
        Long id = driver.getBlockPos().asLong();
        KineticNetwork network = get(level, id);
        ArrayDeque<KineticBlockEntity> queue = new ArrayDeque<>();
        Map<KineticBlockEntity, BlockPos> parents = new LinkedHashMap<>();
        parents.put(driver, null);
        queue.add(driver);
        while (!queue.isEmpty()) {
            KineticBlockEntity be = queue.poll();
            boolean changed = be.getTheoreticalSpeed() != speed || !id.equals(be.getNetworkId());
            // In this stub every block takes the driver's speed unchanged; Create scales the speed
            // across cogwheel size ratios and reverses it through gearbox straight connections and
            // meshing cogs.
            be.setSpeed(speed);
            be.setSource(parents.get(be));
            be.setNetwork(id);
            network.add(be);
            if (changed) {
                be.setChanged();
                be.sendData();
            }
            for (Direction d : Direction.values()) {
                KineticBlockEntity n = neighbour(be, d);
                if (n != null && !parents.containsKey(n)) {
                    parents.put(n, be.getBlockPos());
                    queue.add(n);
                }
            }
        }
        network.updateStress();
    }

    private static Set<KineticBlockEntity> collect(KineticBlockEntity first) {
        Set<KineticBlockEntity> found = new LinkedHashSet<>();
        ArrayDeque<KineticBlockEntity> queue = new ArrayDeque<>();
        found.add(first);
        queue.add(first);
        while (!queue.isEmpty()) {
            KineticBlockEntity be = queue.poll();
            for (Direction d : Direction.values()) {
                KineticBlockEntity n = neighbour(be, d);
                if (n != null && found.add(n)) queue.add(n);
            }
        }
        return found;
    }

    private static void leave(KineticBlockEntity be) {
        if (be.getNetworkId() == null) return;
        Map<Long, KineticNetwork> networks = NETWORKS.get(be.getLevel());
        KineticNetwork old = networks == null ? null : networks.get(be.getNetworkId());
        if (old == null) return;
        old.remove(be);
        if (old.members.isEmpty()) networks.remove(old.id);
        else old.updateStress();
    }

    private static void reset(KineticBlockEntity be) {
        boolean changed = be.getTheoreticalSpeed() != 0 || be.hasNetwork() || be.isOverStressed();
        be.setSpeed(0);
        be.setSource(null);
        be.setNetwork(null);
        be.setOverStressed(false);
        be.stress = be.capacity = 0;
        be.networkSize = 0;
        if (changed) {
            be.setChanged();
            be.sendData();
        }
    }
}

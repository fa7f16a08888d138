/*
 * Keeps a per-level registry of loaded module links, keyed by UUID, and decides whether a module
 * is linked to a synchronizer brain or an advanced control. register and remove maintain the
 * registry, and find skips entries whose block entity was removed or unloaded. Reachability
 * depends on the module type: locomotion modules must share a root sub-level, found by walking
 * parent joints in rootBody, while others only need to be within Create's link range. bind and
 * detach rewrite a link's owner and sources and mark it changed. The Events class drops a level's
 * whole registry when that level unloads.
 */
package dev.vellator.roboleg;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.infrastructure.config.AllConfigs;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

public final class ModuleNetwork {
    /**
     * The outer map is keyed by Level instance and the inner map by link id. Stale entries can
     * remain until remove or level unload, which is why find re-checks the block entity.
     */
    private static final Map<Level, Map<UUID, ModuleLinkBehaviour>> LOADED = new ConcurrentHashMap<>();

    static void register(ModuleLinkBehaviour m) {
        if (m.getWorld() == null || m.blockEntity.isRemoved()) return;
        // The inner map is created on the first registration for a level. A later link with the
        // same id replaces the earlier one.
        LOADED.computeIfAbsent(m.getWorld(), l -> new ConcurrentHashMap<>()).put(m.id, m);
    }

    static void remove(ModuleLinkBehaviour m) {
        if (m.getWorld() == null) return;
        Map<UUID, ModuleLinkBehaviour> map = LOADED.get(m.getWorld());
        // The two-argument remove only deletes the entry if it still maps to this behaviour, so a
        // stale link cannot evict a newer one registered under the same id.
        if (map != null) map.remove(m.id, m);
    }

    static ModuleLinkBehaviour link(BlockEntity be) {
        // A leg with an owner is redirected to that owner's link, so it resolves to the owner's
        // ModuleLinkBehaviour instead of its own.
        if (be instanceof LegEntity leg && leg.owner != null) be = leg.owner;
        return be == null ? null : BlockEntityBehaviour.get(be, ModuleLinkBehaviour.TYPE);
    }

    static ModuleLinkBehaviour find(Level level, UUID id) {
        Map<UUID, ModuleLinkBehaviour> map = LOADED.get(level);
        ModuleLinkBehaviour m = map == null || id == null ? null : map.get(id);
        // An id that is still registered but whose block entity is removed or in an unloaded chunk
        // is treated as not found.
        return m == null || m.blockEntity.isRemoved() || m.blockEntity.isChunkUnloaded() ? null : m;
    }

    static Collection<ModuleLinkBehaviour> loaded(Level level) {
        Map<UUID, ModuleLinkBehaviour> map = LOADED.get(level);
        // Returns a snapshot copy so callers can iterate while links register or unregister.
        return map == null ? List.of() : List.copyOf(map.values());
    }

    static boolean validKey(int key) {
        // Accepts exactly -1, 32 through 348, and -107 through -100; for example 31 and -108 are
        // rejected while -100 is accepted.
        return key == -1 || key >= 32 && key <= 348 || key <= -100 && key >= -107;
    }

    // The root of the sub-level tree that behaves as one machine.
    static UUID root(SubLevel body) {
        // Null when rootBody gives up because a parent joint has no containing sub-level.
        SubLevel root = rootBody(body);
        return root == null ? null : root.getUniqueId();
    }

    static SubLevel rootBody(SubLevel body) {
        if (body == null) return null;
        ArrayDeque<SubLevel> queue = new ArrayDeque<>();
        HashSet<UUID> seen = new HashSet<>();
        queue.add(body);
        SubLevel result = body;
        // Breadth-first walk up through parent joints, capped at 128 distinct sub-levels; seen
        // prevents revisiting. If no parentless sub-level is reached, as in a cycle, the starting
        // body is returned.
        while (!queue.isEmpty() && seen.size() < 128) {
            SubLevel current = queue.remove();
            if (!seen.add(current.getUniqueId())) continue;
            boolean parentFound = false;
            for (BlockEntitySubLevelActor actor : current.getPlot().getBlockEntityActors()) {
                // Turret plates supply their parent through their own accessor; every other actor
                // is asked through KinematicsLink.
                BlockEntity base = actor instanceof TurretPlateAccess plate ? plate.roboleg$connectionParent()
                    : KinematicsLink.parentJoint(actor);
                if (base == null) continue;
                SubLevel parent = Sable.HELPER.getContaining(base);
                // A parent joint outside any sub-level aborts the whole walk with null rather than
                // picking a root.
                if (parent == null) return null;
                parentFound = true;
                if (!seen.contains(parent.getUniqueId())) queue.add(parent);
            }
            // A sub-level without a parent joint is taken as the root.
            if (!parentFound) result = current;
        }
        return result;
    }

    static boolean sameMachine(BlockEntity a, BlockEntity b) {
        if (a.getLevel() != b.getLevel()) return false;
        SubLevel x = Sable.HELPER.getContaining(a), y = Sable.HELPER.getContaining(b);
        if (x != null && x == y) return true;
        // root of a null sub-level is null. If both block entities are outside sub-levels, 60
        // blocks apart passes (3600 ≤ 4096); if only one side has a root, the result is false.
        UUID rx = root(x), ry = root(y);
        // Without a root on either side, fall back to a fixed distance of 64 blocks.
        return rx == null && ry == null ? center(a).distanceToSqr(center(b)) <= 64.0 * 64.0
            : rx != null && rx.equals(ry);
    }

    static boolean locomotion(BlockEntity module) {
        return module instanceof LegEntity || module instanceof OrnithopterBearingEntity || module instanceof HoverEntity;
    }

    static boolean inControlRange(BlockEntity a, BlockEntity b) {
        // The range comes from Create's server link-range config; the comparison is strict, so a
        // module exactly at that range is out of reach.
        double range = AllConfigs.server().logistics.linkRange.get();
        return a.getLevel() == b.getLevel() && center(a).distanceToSqr(center(b)) < range * range;
    }

    static boolean reachable(SynchronizerEntity brain, BlockEntity module) {
        return locomotion(module) ? sameMachine(brain, module) : inControlRange(brain, module);
    }

    static Vec3 center(BlockEntity be) {
        Vec3 p = be.getBlockPos().getCenter(); SubLevel sub = Sable.HELPER.getContaining(be);
        // Positions inside a sub-level are moved into world space by its logical pose, so
        // distances compare correctly across sub-levels.
        return sub == null ? p : sub.logicalPose().transformPosition(p);
    }

    static boolean connected(ModuleLinkBehaviour module, ModuleLinkBehaviour source) {
        if (source == null || module.blockEntity.isRemoved() || module.blockEntity.isChunkUnloaded()) return false;
        if (source.blockEntity instanceof SynchronizerEntity) {
            // The client relies on the synced connection flag instead of checking reachability.
            return source.id.equals(module.owner)
                && (module.getWorld().isClientSide ? module.ownerConnected
                : reachable((SynchronizerEntity) source.blockEntity, module.blockEntity));
        }
        // Advanced controls reach a module as its owner or as one of its sources, within 128 blocks.
        return source.blockEntity instanceof AdvancedControlEntity
            && (source.id.equals(module.owner) || module.sources.contains(source.id))
            && center(source.blockEntity).distanceToSqr(center(module.blockEntity)) <= 128.0 * 128.0;
    }

    public static SynchronizerEntity controller(BlockEntity module) {
        // The owner id is resolved through find, and the brain is returned only if connected also
        // holds.
        ModuleLinkBehaviour m = link(module), target = m == null ? null : find(module.getLevel(), m.owner);
        return target != null && target.blockEntity instanceof SynchronizerEntity brain
            && connected(m, target) ? brain : null;
    }

    // All reachable links owned by one brain, sorted by ID so the order is stable.
    static List<ModuleLinkBehaviour> members(SynchronizerEntity brain) {
        ModuleLinkBehaviour own = link(brain); if (own == null) return List.of();
        // Sorting precedes the limit, so with more than 64 members only the 64 with the smallest
        // ids are kept.
        return loaded(brain.getLevel()).stream()
            .filter(m -> own.id.equals(m.owner) && !m.blockEntity.isRemoved() && reachable(brain, m.blockEntity))
            .sorted(Comparator.comparing(m -> m.id)).limit(64).toList();
    }

    static String kind(BlockEntity be) {
        return be instanceof OrnithopterBearingEntity ? "wings" : be instanceof CameraEntity ? "camera" : be instanceof AdvancedControlEntity ? "control"
            : be instanceof HoverEntity ? "hover" : be instanceof EngineControllerEntity ? "engine" : be instanceof LegEntity ? "legs"
            : be instanceof AimHingeEntity ? "hinge" : be instanceof TurretBearingEntity ? "bearing"
            : be instanceof LaserDrillEntity ? "laser" : be instanceof AdvancedLinkEntity ? "link" : "controller";
    }

    static boolean directActive(BlockEntity module) {
        // Only laser drills and advanced links can be driven directly. The owner and every source
        // are checked, and any active advanced control within 128 blocks makes the module active.
        if (!(module instanceof LaserDrillEntity) && !(module instanceof AdvancedLinkEntity)) return false;
        ModuleLinkBehaviour m = link(module); if (m == null) return false;
        HashSet<UUID> ids = new HashSet<>(m.sources);
        if (m.owner != null) ids.add(m.owner);
        for (UUID id : ids) {
            ModuleLinkBehaviour source = find(module.getLevel(), id); if (source == null) continue;
            if (source.blockEntity instanceof AdvancedControlEntity control
                && center(control).distanceToSqr(center(module)) <= 128.0 * 128.0 && control.active()) return true;
        }
        return false;
    }

    static boolean active(BlockEntity module) {
        // Direct activation wins; otherwise the link decides using its connected brain, which may
        // be null.
        ModuleLinkBehaviour m = link(module); return directActive(module) || m != null && m.active(controller(module));
    }

    static boolean bind(AdvancedControlEntity source, BlockEntity module) {
        ModuleLinkBehaviour m = link(module); if (m == null || !(module instanceof LaserDrillEntity) && !(module instanceof AdvancedLinkEntity)
            || source.getLevel() != module.getLevel() || center(source).distanceToSqr(center(module)) > 128.0 * 128.0) return false;
        ModuleLinkBehaviour own = link(source); if (own == null) return false;
        // An advanced link gathers up to 64 sources, but re-adding an existing source still
        // succeeds when full. A laser drill instead gets a single owner, and its sources are
        // cleared.
        if (module instanceof AdvancedLinkEntity) { if (m.sources.size() >= 64 && !m.sources.contains(own.id)) return false; m.sources.add(own.id); }
        else { m.owner = own.id; m.ownerConnected = true; m.sources.clear(); }
        m.clear(); m.changed(); source.setChanged(); return true;
    }

    static boolean bind(SynchronizerEntity brain, BlockEntity module) {
        ModuleLinkBehaviour m = link(module);
        if (m == null || module instanceof SynchronizerEntity || module instanceof AdvancedControlEntity
            || !reachable(brain, module) || locomotion(module) && center(brain).distanceToSqr(center(module)) > 128.0 * 128.0) return false;
        // The 64-member cap applies only when the module is not already owned by this brain, so
        // rebinding an existing member always passes this check.
        if (!Objects.equals(m.owner, link(brain).id) && members(brain).size() >= 64) return false;
        // A wing that was not yet owned by this brain is reported to it after binding.
        boolean newlyBoundWing = module instanceof OrnithopterBearingEntity && !Objects.equals(m.owner, link(brain).id);
        // The previously connected brain, if any, is marked changed as well.
        SynchronizerEntity old = controller(module);
        // This must come after old is captured; assigning owner first would make controller return
        // the new brain.
        m.owner = link(brain).id; m.ownerConnected = true; m.clear(); m.changed();
        if (module instanceof LegEntity leg) {
            // A newly paired controller must not inherit the leg's old contact or terrain reference.
            leg.resetContact(); leg.resetTerrainReference();
        }
        if (newlyBoundWing) brain.wingsBound();
        if (old != null) old.setChanged();
        brain.setChanged(); return true;
    }

    /**
     * Unlike bind, this clears both the owner and every source, whatever the module type; legs
     * also lose their contact and terrain reference.
     */
    static void detach(BlockEntity module) {
        ModuleLinkBehaviour m = link(module);
        if (m != null) {
            m.owner = null; m.ownerConnected = false; m.sources.clear(); m.clear(); m.changed();
            if (module instanceof LegEntity leg) { leg.resetContact(); leg.resetTerrainReference(); }
        }
    }

    @EventBusSubscriber(modid = "roboleg")
    public static final class Events {
        @SubscribeEvent public static void unload(LevelEvent.Unload e) {
            // Besides dropping the level's link map, WingFlight is told to unload the same level.
            if (e.getLevel() instanceof Level l) { LOADED.remove(l); WingFlight.unload(l); }
        }
    }
}

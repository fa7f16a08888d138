/*
 * Pulls loose item entities along a laser drill's beam into the drill's buffer, tracking each
 * pulled item in one shared identity map of leases. pull scans a cylinder around the beam and
 * leases unobstructed items that fit the buffer. The server tick then calls advance on each lease,
 * steering the item toward the lens until it is absorbed, blocked, out of range or expired. Each
 * lease saves the item's prior gravity and glow in the map and in the item's persistent data, so
 * ending a lease, stopping the server or reloading the item puts them back.
 */
package dev.vellator.roboleg;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "roboleg")
public final class LaserSuction {
    /**
     * Key of the persistent-data compound holding an item's pre-suction flags, so they survive a
     * save taken mid-pull.
     */
    private static final String TAG = "RoboLegSuction";
    /**
     * Keyed by entity identity and static, so it is shared by every drill and level; pull adds
     * entries, while tick and stopping remove them.
     */
    private static final Map<ItemEntity, Lease> leases = new IdentityHashMap<>();

    // Remembers the item's original gravity and glow so they can be restored when the pull ends.
    private static final class Lease {
        final LaserDrillEntity owner;
        final boolean noGravity, glow;
        /**
         * Game time after which tick ends the lease; 0 means unset, and pull sets it once to 100
         * ticks after creation without extending it, so a continuous pull ends after about 100
         * ticks and must be leased again.
         */
        long until;

        Lease(LaserDrillEntity owner, ItemEntity item) {
            this.owner = owner;
            noGravity = item.isNoGravity();
            glow = item.isCurrentlyGlowing();
        }
    }

    /**
     * Skipped for long-range mode or a full buffer; the box from lens to beam tip, padded by the
     * radius, only prefilters candidates for the exact test below.
     */
    static void pull(LaserDrillEntity drill, ServerLevel level, Vec3 lens, Vec3 direction, double length, Set<UUID> own) {
        if (drill.longRange() || drill.bufferFull())
            return;
        int selected = 0;
        double radius = drill.wide() ? 1.8 : 0.9;
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
                new AABB(lens, lens.add(direction.scale(length))).inflate(radius),
                e -> e.isAlive() && !e.getItem().isEmpty())) {
            Vec3 position = Sable.HELPER.projectOutOfSubLevel(level, item.position());
            Vec3 offset = position.subtract(lens);
            double along = offset.dot(direction);
            // Cylinder test: the item must lie between 0.35 behind the lens and the tip, within
            // radius of the axis, and fit the buffer; with radius 0.9, an item 1.0 off-axis gives
            // 1.0 > 0.81 and is skipped.
            if (along < -0.35 || along > length || offset.subtract(direction.scale(along)).lengthSqr() > radius * radius
                    || !drill.buffer.canAddItem(item.getItem()))
                continue;
            Lease lease = leases.get(item);
            // Another drill's live lease blocks this item; an expired one is restored and dropped
            // here, so this drill can take over before tick clears it.
            if (lease != null && lease.owner != drill) {
                if (lease.until >= level.getGameTime())
                    continue;
                restore(item, lease.noGravity, lease.glow);
                leases.remove(item);
                lease = null;
            }
            // Ray clips ignore the sub-levels in own; a block hit counts only if it is more than
            // 0.15 nearer than the item, so an item at 5.0 with the hit at 4.9 still passes (4.9 +
            // 0.15 = 5.05).
            var ray = new ClipContext(lens, position, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty());
            ((ClipContextExtension) ray).sable$setSubLevelIgnoring(body -> own.contains(body.getUniqueId()));
            var hit = level.clip(ray);
            Vec3 obstruction = Sable.HELPER.projectOutOfSubLevel(level, hit.getLocation());
            if (hit.getType() == HitResult.Type.BLOCK
                    && obstruction.distanceTo(lens) + 0.15 < position.distanceTo(lens))
                continue;
            // The 33rd qualifying item ends the scan, so one call counts at most 32 items,
            // including ones this drill already leases.
            if (++selected > 32)
                return;
            // The tag is written along with the map entry so joined can restore the flags if the
            // entity is saved and reloaded while leased.
            if (lease == null) {
                lease = new Lease(drill, item);
                leases.put(item, lease);
                CompoundTag saved = new CompoundTag();
                saved.putBoolean("Gravity", lease.noGravity);
                saved.putBoolean("Glow", lease.glow);
                item.getPersistentData().put(TAG, saved);
            }
            if (lease.until == 0)
                lease.until = level.getGameTime() + 100;
        }
    }

    private static void restore(ItemEntity item, boolean noGravity, boolean glow) {
        item.setNoGravity(noGravity);
        item.setGlowingTag(glow);
        item.getPersistentData().remove(TAG);
    }

    private record Context(Vec3 lens, Vec3 direction, Set<UUID> own) {
    }

    /**
     * Builds one drill's beam frame: the facing normal rotated by the containing sub-level's pose,
     * the lens pushed emissionOffset along it from worldCenter, and the bodies to ignore in clips,
     * taken from the controller's network if there is one, else the drill's own body, else none.
     */
    private static Context context(LaserDrillEntity drill) {
        SubLevel body = Sable.HELPER.getContaining(drill);
        Vec3 direction = Vec3.atLowerCornerOf(drill.getBlockState().getValue(LaserDrillBlock.FACING).getNormal());
        if (body != null)
            direction = body.logicalPose().transformNormal(direction);
        SynchronizerEntity brain = ModuleNetwork.controller(drill);
        Set<UUID> own = brain != null ? TurretAiming.bodies(brain.subLevel())
                : body == null ? Set.of() : Set.of(body.getUniqueId());
        return new Context(drill.worldCenter().add(direction.scale(drill.emissionOffset())), direction, own);
    }

    /**
     * Returning false makes tick restore the flags and drop the lease; the 34-block cap and the
     * same 0.15 slack on block hits as in pull are checked again each tick.
     */
    private static boolean advance(ItemEntity item, Lease lease, Context c, ServerLevel level) {
        LaserDrillEntity drill = lease.owner;
        if (drill.longRange() || !drill.buffer.canAddItem(item.getItem()))
            return false;
        Vec3 position = Sable.HELPER.projectOutOfSubLevel(level, item.position());
        Vec3 offset = position.subtract(c.lens);
        double distance = offset.length();
        if (distance > 34)
            return false;
        var ray = new ClipContext(c.lens, position, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty());
        ((ClipContextExtension) ray).sable$setSubLevelIgnoring(body -> c.own.contains(body.getUniqueId()));
        var hit = level.clip(ray);
        Vec3 obstruction = Sable.HELPER.projectOutOfSubLevel(level, hit.getLocation());
        if (hit.getType() == HitResult.Type.BLOCK
                && obstruction.distanceTo(c.lens) + 0.15 < distance)
            return false;
        item.setNoGravity(true);
        item.setGlowingTag(true);
        // Within 0.55 of the lens a copy of the stack goes into the buffer; any leftover stays on
        // the entity, and false ends the lease either way.
        if (distance < 0.55) {
            ItemStack rest = drill.buffer.addItem(item.getItem().copy());
            if (rest.isEmpty())
                item.discard();
            else
                item.setItem(rest);
            return false;
        }
        // radial is the part of the offset off the beam axis; crossing the axis with it gives a
        // sideways push that swirls the item around the beam.
        Vec3 radial = offset.subtract(c.direction.scale(offset.dot(c.direction)));
        Vec3 swirl = c.direction.cross(radial).scale(0.09);
        // Speed follows distance inside 0.3..1.4: at 10 blocks 1.8 clamps to 1.4, at 2 blocks 0.36
        // is used.
        double speed = Math.min(Math.clamp(distance * 0.18, 0.3, 1.4), distance * 0.65);
        Vec3 velocity = c.lens.subtract(position).normalize().scale(speed).add(swirl);
        // Keeping 20% of the old motion smooths the turn; hasImpulse flags the changed motion to
        // be sent to clients.
        item.setDeltaMovement(item.getDeltaMovement().scale(0.2).add(velocity.scale(0.8)));
        item.hasImpulse = true;
        if (level.getGameTime() % 4 == 0)
            level.sendParticles(new DustParticleOptions(new Vector3f(0.7f, 0.3f, 1.0f), 0.6f),
                    position.x, position.y + 0.1, position.z, 1, 0.02, 0.02, 0.02, 0);
        return true;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        IdentityHashMap<LaserDrillEntity, Context> contexts = new IdentityHashMap<>();
        Iterator<Map.Entry<ItemEntity, Lease>> it = leases.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ItemEntity item = e.getKey();
            Lease lease = e.getValue();
            LaserDrillEntity drill = lease.owner;
            boolean valid = !item.isRemoved()
                    && !drill.isRemoved()
                    && item.level() == drill.getLevel()
                    && item.level() instanceof ServerLevel
                    && item.level().getGameTime() <= lease.until;
            if (valid) {
                ServerLevel level = (ServerLevel) item.level();
                valid = level.hasChunkAt(drill.getBlockPos())
                        && level.getBlockEntity(drill.getBlockPos()) == drill
                        && advance(item, lease, contexts.computeIfAbsent(drill, LaserSuction::context), level);
            }
            if (!valid) {
                restore(item, lease.noGravity, lease.glow);
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        Iterator<Map.Entry<ItemEntity, Lease>> it = leases.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            if (entry.getKey().level().getServer() == event.getServer()) {
                restore(entry.getKey(), entry.getValue().noGravity, entry.getValue().glow);
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide && event.getEntity() instanceof ItemEntity item && item.getPersistentData().contains(TAG)) {
            CompoundTag data = item.getPersistentData().getCompound(TAG);
            restore(item, data.getBoolean("Gravity"), data.getBoolean("Glow"));
        }
    }
}

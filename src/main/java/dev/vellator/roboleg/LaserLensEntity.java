/*
 * Block entity for the lens that does no work of its own: it keeps itself in the client-side
 * LOADED set and reports the heat of the drill behind it. onLoad and tick add it on the client,
 * and remove and chunk unload take it out. Because the set can still hold stale entries, current()
 * checks that the entity is live at its position, and temperature() relies on that check before it
 * reads the world.
 */
package dev.vellator.roboleg;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class LaserLensEntity extends SmartBlockEntity implements BlockEntitySubLevelActor {

    // Client-side lenses, drawn each frame by LaserLensRenderer.renderWorld
    static final Set<LaserLensEntity> LOADED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public LaserLensEntity(final BlockPos pos, final BlockState state) {
        super(RoboLeg.LENS_ENTITY.get(), pos, state);
    }

    @Override
    public void addBehaviours(final List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && level.isClientSide) {
            LOADED.add(this);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Adding again on every client tick does nothing while the lens is still in the set, and
        // restores an entry that was dropped while the entity kept ticking.
        if (level != null && level.isClientSide) {
            LOADED.add(this);
        }
    }

    @Override
    public void remove() {
        LOADED.remove(this);
        super.remove();
    }

    @Override
    public void onChunkUnloaded() {
        LOADED.remove(this);
        super.onChunkUnloaded();
    }

    boolean current() {
        // Each check covers a way a stale reference in LOADED can outlive its block: the entity
        // was removed, its chunk was unloaded, another entity took its position, or the block
        // there is no longer a lens.
        return level != null && !isRemoved() && !isChunkUnloaded()
                && level.getBlockEntity(worldPosition) == this
                && level.getBlockState(worldPosition).getBlock() instanceof LaserLensBlock;
    }

    float temperature(final float partialTick) {
        if (!current()) {
            return 0.0f;
        }
        final var facing = getBlockState().getValue(LaserLensBlock.FACING);
        // The drill must sit directly behind the lens and face the same way. For example, a lens
        // facing EAST at (5,64,0) reads a drill at (4,64,0) only if that drill also faces EAST;
        // every other case gives 0.
        final var source = worldPosition.relative(facing.getOpposite());
        return level.hasChunkAt(source) && level.getBlockEntity(source) instanceof LaserDrillEntity drill
                && drill.getBlockState().getValue(LaserDrillBlock.FACING) == facing
                ? drill.temperature(partialTick) : 0.0f;
    }

    public AABB getRenderBoundingBox() {
        // Covers the block plus a quarter block on every side, enough to hold the getShape
        // outline, which reaches up to 2/16 past the block.
        return new AABB(worldPosition).inflate(0.25);
    }
}

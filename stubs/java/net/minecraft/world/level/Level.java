// Stand-in for Minecraft's Level (with NeoForge's additions): blocks, block entities and entities kept in maps and lists.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements LevelAccessor, SignalGetter {
    public static final ResourceKey<Level> OVERWORLD = dimensionKey("overworld");
    /** Block.setBlock flags, as the game numbers them. */
    private static final int UPDATE_NEIGHBORS = 1, UPDATE_CLIENTS = 2, UPDATE_MOVE_BY_PISTON = 64;
    private static final Direction[] UPDATE_ORDER = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};

    /** A sound played in the level. */
    public record PlayedSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    /** Particles spawned in the level (count 0 is one particle whose d-values are its speed, as in the game). */
    public record SpawnedParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz, int count, double speed) {}

    /** A level event (2001 is a block broken, with the state id as data). */
    public record LevelEventRecord(Player except, int type, BlockPos pos, int data) {}

    /** The crack shown on a block being mined; progress 0..9. */
    public record BreakProgress(BlockPos pos, int progress) {}

    private record ScheduledTick(BlockPos pos, Block block, long time, long order) {}

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final WorldBorder worldBorder = new WorldBorder();
    private final DamageSources damageSources = new DamageSources();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final PriorityQueue<ScheduledTick> scheduledTicks =
            new PriorityQueue<>((a, b) -> a.time != b.time ? Long.compare(a.time, b.time) : Long.compare(a.order, b.order));
    private long tickOrder;
    private long gameTime;

    public final List<PlayedSound> sounds = new ArrayList<>();
    public final List<SpawnedParticle> particles = new ArrayList<>();
    public final List<LevelEventRecord> levelEvents = new ArrayList<>();
    public final Map<Integer, BreakProgress> breakProgress = new LinkedHashMap<>();

    protected Level(boolean isClientSide) { this(isClientSide, OVERWORLD); }

    protected Level(boolean isClientSide, ResourceKey<Level> dimension) {
        this.isClientSide = isClientSide;
        this.dimension = dimension;
    }

    private static ResourceKey<Level> dimensionKey(String id) {
        return ResourceKey.create(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")),
                ResourceLocation.withDefaultNamespace(id));
    }

    @Override
    public boolean isClientSide() { return isClientSide; }

    public ResourceKey<Level> dimension() { return dimension; }

    /**
     * Always empty, where the game returns the level's loaded registries.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    @Override
    public MinecraftServer getServer() { return null; }

    @Override
    public RandomSource getRandom() { return random; }

    @Override
    public WorldBorder getWorldBorder() { return worldBorder; }

    public DamageSources damageSources() { return damageSources; }

    public boolean mayInteract(Player player, BlockPos pos) { return true; }

    @Override
    public long getGameTime() { return gameTime; }

    /** Directional shade of a face, as the overworld draws it. */
    public float getShade(Direction direction, boolean shade) {
        if (!shade) return 1;
        return switch (direction) {
            case DOWN -> 0.5f;
            case UP -> 1f;
            case NORTH, SOUTH -> 0.8f;
            case WEST, EAST -> 0.6f;
        };
    }

    /** Sky light is full everywhere; block light is what the block itself gives off. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // The game spreads light through its light engine, so there a torch lights its neighbours
        // and a roof blocks sky light; here neither happens.
        return layer == LightLayer.SKY ? 15 : getBlockState(pos).getLightEmission();
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /** Every block entity in the level, in the order they were added. */
    public List<BlockEntity> blockEntities() { return List.copyOf(blockEntities.values()); }

    /** Sable's ray-cast overwrite: the blocks of sub-levels are in the way too (hit in plot coordinates). */
    @Override
    public net.minecraft.world.phys.BlockHitResult clip(ClipContext context) {
        return dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(this).clip(context, LevelAccessor.super.clip(context));
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos, state);
        // Unlike the game, neighbours get no shape updates here (flag 16 and recursionLeft go
        // unused), so stairs, fences and walls don't reconnect.
        boolean moving = (flags & UPDATE_MOVE_BY_PISTON) != 0;
        if (!isClientSide) old.onRemove(this, pos, state, moving);
        else if (!old.is(state.getBlock()) && old.hasBlockEntity()) removeBlockEntity(pos);
        if (getBlockState(pos) != state) return false;
        // Skipped while moving by piston, where the game still calls onPlace with the moving flag
        // set.
        if (!isClientSide && !moving) state.onPlace(this, pos, old, false);
        if (state.hasBlockEntity()) {
            BlockEntity be = blockEntities.get(pos);
            if (be == null || !be.getType().isValid(state)) {
                BlockEntity made = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (made != null) setBlockEntity(made);
            } else {
                be.setBlockState(state);
            }
        }
        if (getBlockState(pos) != state) return true;
        if ((flags & UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        if ((flags & UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, old.getBlock());
        return true;
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        FluidState fluid = getFluidState(pos);
        // Sent for every block; the game skips this event when the broken block is fire.
        levelEvent(null, 2001, pos, Block.getId(state));
        if (dropBlock) {
            BlockEntity be = state.hasBlockEntity() ? getBlockEntity(pos) : null;
            Block.dropResources(state, this, pos, be, entity, ItemStack.EMPTY);
        }
        return setBlock(pos, fluid.createLegacyBlock(), 3, recursionLeft);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        if (old != blockEntity) blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    /** A block entity's data changed; there is no chunk to mark, so nothing more happens. */
    public void blockEntityChanged(BlockPos pos) {}

    /** Tells clients of a block's change; the server level sends it, a client level has nothing to redraw. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction d : UPDATE_ORDER) neighborChanged(pos.relative(d), block, pos);
    }

    public void neighborChanged(BlockPos pos, Block block, BlockPos fromPos) {
        if (!isClientSide) getBlockState(pos).handleNeighborChanged(this, pos, block, fromPos, false);
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // Duplicates are queued and all run; the game keeps one pending tick per position and
        // block.
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay, tickOrder++));
    }

    // ---- capabilities (NeoForge) ----

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, context);
    }

    /** Capabilities are asked of their providers on each call and never cached, so there is nothing to drop. */
    public void invalidateCapabilities(BlockPos pos) {}

    // ---- entities ----

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entity.setLevel(this);
        // No check for an entity already present; the game refuses one whose UUID is already in
        // the level.
        entities.add(entity);
        return true;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity e : entities)
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) found.add(type.cast(e));
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    // ---- what players would see and hear ----

    @Override
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(new PlayedSound(except, x, y, z, sound, source, volume, pitch));
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        particles.add(new SpawnedParticle(particle, x, y, z, dx, dy, dz, 0, 0));
    }

    public void levelEvent(Player except, int type, BlockPos pos, int data) {
        levelEvents.add(new LevelEventRecord(except, type, pos.immutable(), data));
    }

    /** Shows (progress 0..9) or clears (any other value) the crack of breaker id on a block. */
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
        if (progress >= 0 && progress < 10) breakProgress.put(breakerId, new BreakProgress(pos.immutable(), progress));
        else breakProgress.remove(breakerId);
    }

    // ---- time ----

    /** One game tick: due block ticks, then each block entity's ticker, then each entity. */
    public void tick() {
        gameTime++;
        while (!scheduledTicks.isEmpty() && scheduledTicks.peek().time <= gameTime) {
            ScheduledTick t = scheduledTicks.poll();
            BlockState state = getBlockState(t.pos);
            if (this instanceof net.minecraft.server.level.ServerLevel server && state.is(t.block)) state.tick(server, t.pos, random);
        }
        // Block entities tick before entities here, while the game's server level ticks entities
        // first; there are no random or fluid ticks either.
        for (BlockEntity be : blockEntities()) {
            if (be.isRemoved() || blockEntities.get(be.getBlockPos()) != be) continue;
            tickBlockEntity(be);
        }
        for (Entity e : List.copyOf(entities)) if (!e.isRemoved()) e.tick();
        entities.removeIf(Entity::isRemoved);
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T be) {
        BlockState state = be.getBlockState();
        if (!(state.getBlock() instanceof EntityBlock block)) return;
        BlockEntityTicker<T> ticker = block.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
    }
}

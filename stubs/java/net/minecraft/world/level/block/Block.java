// Stand-in for Minecraft's Block: a block type with its states, shapes, drops and placement.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

public class Block extends BlockBehaviour implements ItemLike {
    private static final List<BlockState> STATE_IDS = new ArrayList<>();
    private static final Map<BlockState, Integer> ID_OF_STATE = new IdentityHashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(BlockState::new);
        // This stub numbers the states of every constructed block here, registered or not, in
        // construction order. Minecraft fills its state id map from the block registry.
        synchronized (STATE_IDS) {
            for (BlockState state : stateDefinition.getPossibleStates()) {
                ID_OF_STATE.put(state, STATE_IDS.size());
                STATE_IDS.add(state);
            }
        }
        registerDefaultState(stateDefinition.any());
    }

    protected MapCodec<? extends Block> codec() { return simpleCodec(Block::new); }

    public static <B extends Block> MapCodec<B> simpleCodec(Function<BlockBehaviour.Properties, B> factory) {
        // Decoding here ignores the data and builds a fresh block from default properties.
        // Minecraft's simpleCodec reads the block's properties from the data.
        return MapCodec.unit(() -> factory.apply(BlockBehaviour.Properties.of()));
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void registerDefaultState(BlockState state) { this.defaultBlockState = state; }

    public final BlockState defaultBlockState() { return defaultBlockState; }

    @Override
    protected Block asBlock() { return this; }

    public static int getId(BlockState state) {
        if (state == null) return 0;
        synchronized (STATE_IDS) { return ID_OF_STATE.getOrDefault(state, 0); }
    }

    public static BlockState stateById(int id) {
        synchronized (STATE_IDS) { return id >= 0 && id < STATE_IDS.size() ? STATE_IDS.get(id) : Blocks.AIR.defaultBlockState(); }
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16);
    }

    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {}

    public SoundType getSoundType(BlockState state) { return soundType; }

    public String getDescriptionId() {
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(this);
        return key == null ? "block.unregistered" : "block." + key.getNamespace() + "." + key.getPath().replace('/', '.');
    }

    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }

    @Override
    public Item asItem() { return Item.byBlock(this); }

    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) { return new ItemStack(this); }

    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos pos, Player player) {
        return getCloneItemStack(level, pos, state);
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity,
            Entity entity, ItemStack tool) {
        LootParams.Builder params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withParameter(LootContextParams.TOOL, tool)
                .withOptionalParameter(LootContextParams.THIS_ENTITY, entity)
                .withOptionalParameter(LootContextParams.BLOCK_ENTITY, blockEntity);
        return state.getDrops(params);
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        return getDrops(state, level, pos, blockEntity, null, ItemStack.EMPTY);
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        dropResources(state, level, pos, level.getBlockEntity(pos), null, ItemStack.EMPTY);
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity) {
        dropResources(state, level, pos, blockEntity, null, ItemStack.EMPTY);
    }

    /** Drops what the block's drops give as item entities, after BlockDropsEvent has seen them. */
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity,
            Entity breaker, ItemStack tool) {
        if (!(level instanceof ServerLevel server)) return;
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack stack : getDrops(state, server, pos, blockEntity, breaker, tool)) {
            if (stack.isEmpty()) continue;
            // Each drop sits at the exact block centre with no random offset or pickup delay, and
            // the block-drops game rule is not checked. Minecraft scatters drops within the block,
            // sets a default pickup delay and follows that rule.
            drops.add(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
        }
        BlockDropsEvent event = new BlockDropsEvent(server, pos, state, blockEntity, drops, breaker, tool);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return;
        for (ItemEntity drop : drops) level.addFreshEntity(drop);
    }

    @Override
    public String toString() {
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (key == null ? getClass().getSimpleName() : key) + "}";
    }
}

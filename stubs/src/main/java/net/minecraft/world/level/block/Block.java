// Stand-in for Minecraft: a block type, written from this project's calls; not the real API.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour implements net.minecraft.world.level.ItemLike {
    /** The item form of the block (the block item made for it), or air. */
    @Override
    public net.minecraft.world.item.Item asItem() {
        return net.minecraft.world.item.Item.BY_BLOCK.getOrDefault(this, net.minecraft.world.item.Items.AIR);
    }

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        this.defaultBlockState = stateDefinition.any();
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    /** The codec of a block type made from its properties alone; plain, like the rest of the stand-in codecs. */
    public static <B extends Block> com.mojang.serialization.MapCodec<B> simpleCodec(java.util.function.Function<BlockBehaviour.Properties, B> factory) {
        return new com.mojang.serialization.MapCodec<>((com.mojang.datafixers.kinds.App<?, B>) null);
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    /** A box given in sixteenths of a block. */
    public static net.minecraft.world.phys.shapes.VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return net.minecraft.world.phys.shapes.Shapes.box(minX / 16.0D, minY / 16.0D, minZ / 16.0D, maxX / 16.0D, maxY / 16.0D, maxZ / 16.0D);
    }

    /** The state a placement makes; null refuses the placement. */
    public BlockState getStateForPlacement(net.minecraft.world.item.context.BlockPlaceContext context) {
        return defaultBlockState();
    }

    /** The shape of every state, computed once. */
    protected com.google.common.collect.ImmutableMap<BlockState, net.minecraft.world.phys.shapes.VoxelShape> getShapeForEachState(
        java.util.function.Function<BlockState, net.minecraft.world.phys.shapes.VoxelShape> shapeGetter) {
        com.google.common.collect.ImmutableMap.Builder<BlockState, net.minecraft.world.phys.shapes.VoxelShape> shapes = com.google.common.collect.ImmutableMap.builder();
        for (BlockState state : stateDefinition.getPossibleStates()) {
            shapes.put(state, shapeGetter.apply(state));
        }
        return shapes.build();
    }

    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;

    public String getDescriptionId() {
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.minecraft.unregistered" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public net.minecraft.network.chat.MutableComponent getName() {
        return net.minecraft.network.chat.Component.translatable(getDescriptionId());
    }

    /** The state its neighbours' shapes make of it (plain: unchanged). */
    public static BlockState updateFromNeighbourShapes(BlockState state, net.minecraft.world.level.LevelAccessor level,
                                                       net.minecraft.core.BlockPos pos) {
        return state;
    }


    /** Drops the stack as an item entity at the block's centre (not on the client, not when empty). */
    public static void popResource(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.item.ItemStack stack) {
        if (level.isClientSide || stack.isEmpty()) return;
        level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, stack));
    }


    /** Whether the shape fills the whole block. */
    public static boolean isShapeFullBlock(net.minecraft.world.phys.shapes.VoxelShape shape) {
        if (shape.isEmpty()) return false;
        net.minecraft.world.phys.AABB box = shape.bounds();
        if (box.minX > 0 || box.minY > 0 || box.minZ > 0 || box.maxX < 1 || box.maxY < 1 || box.maxZ < 1) return false;
        double volume = 0;
        for (net.minecraft.world.phys.AABB part : shape.toAabbs()) volume += part.getXsize() * part.getYsize() * part.getZsize();
        return volume >= 1.0D - 1.0E-7D;
    }

    /** Whether the face of the block toward the neighbour is seen: not when the neighbour occludes it. */
    public static boolean shouldRenderFace(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
        net.minecraft.core.Direction face, net.minecraft.core.BlockPos neighbourPos) {
        return !level.getBlockState(neighbourPos).canOcclude();
    }

    /** Numeric ids of the block states, given out as states are first asked for. */
    public static final net.minecraft.core.IdMapper<BlockState> BLOCK_STATE_REGISTRY = new net.minecraft.core.IdMapper<>();

    public static int getId(BlockState state) {
        return state == null ? 0 : BLOCK_STATE_REGISTRY.getOrAdd(state);
    }
    /** The block state with this numeric id, or null when no state has it. */
    public static BlockState stateById(int id) {
        return BLOCK_STATE_REGISTRY.byId(id);
    }
}

// Stand-in for Minecraft: one state of a block (the block and its property values), written from this project's calls; not the real API.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState {
    /** Reads a state from NBT ({Name, Properties}) as saved chunks hold it; writing is not supported. */
    public static final com.mojang.serialization.Codec<BlockState> CODEC = new com.mojang.serialization.Codec<>() {
        @Override
        public <T> com.mojang.serialization.DataResult<BlockState> parse(com.mojang.serialization.DynamicOps<T> ops, T input) {
            if (!(input instanceof net.minecraft.nbt.CompoundTag tag)) return com.mojang.serialization.DataResult.error(() -> "Not a block state tag");
            return com.mojang.serialization.DataResult.success(net.minecraft.nbt.NbtUtils.readBlockState(
                    net.minecraft.core.registries.BuiltInRegistries.BLOCK.asLookup(), tag));
        }
    };

    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Map.copyOf(values);
    }

    /** The seed that picks random model variants at a position. */
    public long getSeed(net.minecraft.core.BlockPos pos) {
        long seed = (long) (pos.getX() * 3129871) ^ (long) pos.getZ() * 116129781L ^ (long) pos.getY();
        seed = seed * seed * 42317861L + seed * 11L;
        return seed >> 16;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean isAir() {
        return owner == Blocks.AIR || owner == Blocks.VOID_AIR;
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    public <T extends Comparable<T>> boolean hasProperty(Property<T> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>> java.util.Optional<T> getOptionalValue(Property<T> property) {
        return hasProperty(property) ? java.util.Optional.of(getValue(property)) : java.util.Optional.empty();
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return new BlockState(owner, next);
    }

    public net.minecraft.world.phys.shapes.VoxelShape getShape(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
        net.minecraft.world.phys.shapes.CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public net.minecraft.world.phys.shapes.VoxelShape getVisualShape(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
        net.minecraft.world.phys.shapes.CollisionContext context) {
        return owner.getVisualShape(this, level, pos, context);
    }

    public boolean propagatesSkylightDown(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return owner.propagatesSkylightDown(this, level, pos);
    }

    public int getLightBlock(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return owner.getLightBlock(this, level, pos);
    }

    public BlockState rotate(net.minecraft.world.level.block.Rotation rotation) {
        return owner.rotate(this, rotation);
    }

    public BlockState mirror(net.minecraft.world.level.block.Mirror mirror) {
        return owner.mirror(this, mirror);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.owner == owner && s.values.equals(values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(owner), values);
    }

    @Override
    public String toString() {
        return "Block{" + owner + "}" + (values.isEmpty() ? "" : values.toString());
    }

    /** Whether the block's id is in the tag (tags are read from the data files on the class path). */
    public boolean is(net.minecraft.tags.TagKey<Block> tag) {
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(owner);
        return id != null && tag.values().contains(id);
    }

    /** Whether a placement may replace this block (plain: only air). */
    public boolean canBeReplaced() {
        return isAir();
    }

    /** Plain: every block can stand anywhere. */
    public boolean canSurvive(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos) {
        return true;
    }

    public net.minecraft.world.level.block.RenderShape getRenderShape() {
        return isAir() ? net.minecraft.world.level.block.RenderShape.INVISIBLE : net.minecraft.world.level.block.RenderShape.MODEL;
    }

    public int getLightEmission() {
        return owner.properties().lightEmission.applyAsInt(this);
    }

    /** The light the block gives off at a position (the stand-in's blocks give the same everywhere). */
    public int getLightEmission(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return getLightEmission();
    }

    /** A click with an empty hand (plain: nothing happens). */
    public net.minecraft.world.InteractionResult useWithoutItem(net.minecraft.world.level.Level level,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** The shape used to aim interactions; most blocks have none beyond their outline. */
    public net.minecraft.world.phys.shapes.VoxelShape getInteractionShape(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return net.minecraft.world.phys.shapes.Shapes.empty();
    }

    public net.minecraft.world.phys.shapes.VoxelShape getShape(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return getShape(level, pos, net.minecraft.world.phys.shapes.CollisionContext.empty());
    }


    /** Whether the block makes a block entity. */
    public boolean hasBlockEntity() {
        return getBlock() instanceof net.minecraft.world.level.block.EntityBlock;
    }

    /** Blocks in the stand-in hold no fluid. */
    public net.minecraft.world.level.material.FluidState getFluidState() {
        return net.minecraft.world.level.material.FluidState.EMPTY;
    }


    /** The shape entities collide with: the outline, or nothing for blocks without collision (air). */
    public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
        net.minecraft.world.phys.shapes.CollisionContext context) {
        if (owner.properties().noCollision) return net.minecraft.world.phys.shapes.Shapes.empty();
        return getShape(level, pos, context);
    }

    public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return getCollisionShape(level, pos, net.minecraft.world.phys.shapes.CollisionContext.empty());
    }


    /** Whether the block hides what is behind it (its shape is a full block, and it is not air). */
    public boolean canOcclude() {
        if (isAir()) return false;
        try {
            return net.minecraft.world.level.block.Block.isShapeFullBlock(getShape(null, net.minecraft.core.BlockPos.ZERO));
        } catch (RuntimeException needsLevel) {
            return false;
        }
    }

    public boolean isSolidRender(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return canOcclude();
    }

    /** The shape that hides the neighbour on this face (the outline for an occluding block, else empty). */
    public net.minecraft.world.phys.shapes.VoxelShape getFaceOcclusionShape(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
        net.minecraft.core.Direction direction) {
        return canOcclude() ? getShape(level, pos) : net.minecraft.world.phys.shapes.Shapes.empty();
    }


    public int getSignal(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction) {
        return owner.getSignal(this, level, pos, direction);
    }

    /** The colour this block shows on maps (its properties' map colour). */
    public net.minecraft.world.level.material.MapColor getMapColor(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return owner.properties().mapColor;
    }

    /** The block's sounds (stone unless its properties name others). */
    public net.minecraft.world.level.block.SoundType getSoundType() {
        net.minecraft.world.level.block.SoundType type = owner.properties().soundType;
        return type == null ? net.minecraft.world.level.block.SoundType.STONE : type;
    }

    public int getDirectSignal(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction) {
        return owner.getDirectSignal(this, level, pos, direction);
    }
}

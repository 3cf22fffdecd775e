// Stand-in for Minecraft: the common base of blocks, with the block properties builder, written from this project's calls; not the real API.
package net.minecraft.world.level.block.state;

/**
 * Unlike Minecraft, skylight passes down exactly when the properties set noOcclusion, not
 * according to the block's shape and fluid. getLightBlock then gives 0, or else 15, where
 * Minecraft gives the level's maximum light level only to solid-render blocks and 1 to the rest.
 * ofFullCopy does not copy the light emission, unlike Minecraft, so the copy falls back to the
 * default of 0 and a copied glowing block gives no light here.
 */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() {
        return properties;
    }

    /** The outline shape; a full cube unless a block says otherwise (air has none). */
    protected net.minecraft.world.phys.shapes.VoxelShape getShape(BlockState state, net.minecraft.world.level.BlockGetter level,
        net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        if (state != null && state.isAir()) return net.minecraft.world.phys.shapes.Shapes.empty();
        return net.minecraft.world.phys.shapes.Shapes.box(0, 0, 0, 1, 1, 1);
    }

    protected net.minecraft.world.phys.shapes.VoxelShape getVisualShape(BlockState state, net.minecraft.world.level.BlockGetter level,
        net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        return getShape(state, level, pos, context);
    }

    protected boolean propagatesSkylightDown(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return properties.noOcclusion;
    }

    protected int getLightBlock(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return propagatesSkylightDown(state, level, pos) ? 0 : 15;
    }

    /** The redstone signal the block gives toward a side (0 by default). */
    protected int getSignal(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction) {
        return 0;
    }

    protected int getDirectSignal(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction) {
        return 0;
    }

    /** The block at pos was replaced: a block entity of a different block is removed. */
    protected void onRemove(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState newState,
            boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) {
            level.removeBlockEntity(pos);
        }
    }

    protected BlockState rotate(BlockState state, net.minecraft.world.level.block.Rotation rotation) {
        return state;
    }

    protected BlockState mirror(BlockState state, net.minecraft.world.level.block.Mirror mirror) {
        return state;
    }

    /** Whether a state passes redstone power through (Properties.isRedstoneConductor). */
    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos);
    }

    public static class Properties {
        float destroyTime;
        float explosionResistance;
        boolean noOcclusion;
        boolean noCollision;
        boolean requiresCorrectTool;
        net.minecraft.world.level.block.SoundType soundType;
        StatePredicate isRedstoneConductor;
        net.minecraft.world.level.material.MapColor mapColor = net.minecraft.world.level.material.MapColor.NONE;
        net.minecraft.world.level.material.PushReaction pushReaction = net.minecraft.world.level.material.PushReaction.NORMAL;
        boolean noLootTable;
        java.util.function.ToIntFunction<BlockState> lightEmission = state -> 0;

        public static Properties of() {
            return new Properties();
        }

        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties copy = new Properties();
            copy.destroyTime = block.properties.destroyTime;
            copy.explosionResistance = block.properties.explosionResistance;
            copy.noOcclusion = block.properties.noOcclusion;
            copy.noCollision = block.properties.noCollision;
            copy.requiresCorrectTool = block.properties.requiresCorrectTool;
            copy.soundType = block.properties.soundType;
            copy.isRedstoneConductor = block.properties.isRedstoneConductor;
            copy.mapColor = block.properties.mapColor;
            copy.pushReaction = block.properties.pushReaction;
            copy.noLootTable = block.properties.noLootTable;
            return copy;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties noOcclusion() {
            noOcclusion = true;
            return this;
        }

        public Properties noCollission() {
            noCollision = true;
            noOcclusion = true;
            return this;
        }

        public Properties sound(net.minecraft.world.level.block.SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties isRedstoneConductor(StatePredicate predicate) {
            this.isRedstoneConductor = predicate;
            return this;
        }

        public Properties mapColor(net.minecraft.world.level.material.MapColor mapColor) {
            this.mapColor = mapColor;
            return this;
        }

        public Properties pushReaction(net.minecraft.world.level.material.PushReaction pushReaction) {
            this.pushReaction = pushReaction;
            return this;
        }

        /** The block drops nothing when broken. */
        public Properties noLootTable() {
            noLootTable = true;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            requiresCorrectTool = true;
            return this;
        }

        public Properties instabreak() {
            return strength(0.0F);
        }

        public Properties lightLevel(java.util.function.ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public float destroyTime() {
            return destroyTime;
        }

        public float explosionResistance() {
            return explosionResistance;
        }
    }
}

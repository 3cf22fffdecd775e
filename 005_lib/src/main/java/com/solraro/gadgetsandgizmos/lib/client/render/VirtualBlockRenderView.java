/*
 * A block view for rendering blocks as they would look with some positions replaced: the given
 * states stand at their positions (with no block entity there), and every other position reads
 * through to the underlying level. Renderers use it to draw a model whose neighbours (connected
 * textures, culling) see the replaced blocks instead of the real ones.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** The level with some block states replaced, for rendering. */
public final class VirtualBlockRenderView implements BlockAndTintGetter {
    private final BlockAndTintGetter level;
    private final Map<BlockPos, BlockState> states;

    public VirtualBlockRenderView(BlockAndTintGetter level, Map<BlockPos, BlockState> states) {
        this.level = level;
        this.states = Map.copyOf(states);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = states.get(pos);
        return state != null ? state : level.getBlockState(pos);
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return states.containsKey(pos) ? null : level.getBlockEntity(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public float getShade(Direction direction, boolean shade) {
        return level.getShade(direction, shade);
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return level.getLightEngine();
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        return level.getBlockTint(pos, resolver);
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }
}

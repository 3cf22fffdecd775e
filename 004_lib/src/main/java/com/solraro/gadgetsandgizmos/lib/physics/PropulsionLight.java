/*
 * Maps thrust to a 0–15 light level kept in a block-state property and keeps the light engine in
 * step with it. Server code writes the level through update or clear, and clear relights only when
 * the state changed. Client code calls refreshClient when the emitted light switches on or off.
 * get reads the stored level, and emission gates it by an active flag.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.neoforged.neoforge.common.world.AuxiliaryLightManager;

public final class PropulsionLight {
    public static final IntegerProperty LIGHT_LEVEL = IntegerProperty.create("light_level", 0, 15);

    private PropulsionLight() {
    }

    public static void clear(final Level level, final BlockPos position) {
        if (level == null || level.isClientSide) {
            return;
        }

        if (update(level, position, 0)) {
            level.getLightEngine().checkBlock(position);
        }
    }

    public static int level(final double signedThrustNewtons, final double fullBrightnessNewtons) {
        // Zero or non-finite thrust and a non-positive reference give no light; the sign of the
        // thrust is ignored.
        if (!Double.isFinite(signedThrustNewtons)
                || signedThrustNewtons == 0.0
                || !Double.isFinite(fullBrightnessNewtons)
                || fullBrightnessNewtons <= 0.0)
        {
            return 0;
        }

        // Brightness follows the square root of the capped thrust fraction, and any nonzero thrust
        // gives at least 1; e.g. a quarter of full-brightness thrust gives ceil(15 × 0.5) = 8.
        final double compression = Math.min(1.0, Math.abs(signedThrustNewtons) / fullBrightnessNewtons);
        return Math.max(1, (int) Math.ceil(15.0 * Math.sqrt(compression)));
    }

    public static int emission(final int stored, final boolean active) {
        return active ? Mth.clamp(stored, 0, 15) : 0;
    }

    /**
     * Returns current so the caller can store it as the next previous value; the relight runs only
     * on the client and only when the flag flips.
     */
    public static boolean refreshClient(
            final Level level,
            final BlockPos position,
            final boolean previous,
            final boolean current)
    {
        if (level != null && level.isClientSide && previous != current) {
            level.getLightEngine().checkBlock(position);
        }

        return current;
    }

    public static int get(final BlockGetter level, final BlockPos position) {
        final BlockState state = level.getBlockState(position);
        return state.hasProperty(LIGHT_LEVEL) ? state.getValue(LIGHT_LEVEL) : 0;
    }

    /**
     * Returns true only when a new state was written; it returns false on the client, for blocks
     * without the property, and when the value already matches.
     */
    public static boolean update(final Level level, final BlockPos position, final int intensity) {
        if (level.isClientSide) {
            return false;
        }

        final BlockState state = level.getBlockState(position);
        if (!state.hasProperty(LIGHT_LEVEL)) {
            return false;
        }

        // Propulsion light is encoded in the block state, so any auxiliary light record at this
        // position is cleared regardless of the block-state value.
        final AuxiliaryLightManager auxiliaryLight = level.getAuxLightManager(position);
        if (auxiliaryLight != null && auxiliaryLight.getLightAt(position) != 0) {
            auxiliaryLight.removeLightAt(position);
        }

        final int clamped = Mth.clamp(intensity, 0, 15);

        if (state.getValue(LIGHT_LEVEL) == clamped) {
            // Unchanged level: skip the block-state write.
            return false;
        }

        // Sends the new state to clients without neighbour updates.
        return level.setBlock(position, state.setValue(LIGHT_LEVEL, clamped), Block.UPDATE_CLIENTS);
    }
}

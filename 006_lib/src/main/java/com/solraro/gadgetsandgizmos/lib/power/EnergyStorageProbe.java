/*
 * Finds a block entity with long-valued energy storage at a loaded position, and turns that or a
 * standard IEnergyStorage into a stored and capacity pair counted in long.
 */
package com.solraro.gadgetsandgizmos.lib.power;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

public final class EnergyStorageProbe {

    public record Reading(long stored, long capacity) {}

    private EnergyStorageProbe() {}

    @Nullable
    public static LongEnergyStorage findExact(@Nullable Level level, @Nullable BlockPos pos) {
        // Unloaded positions are never queried, so null covers a missing level or position, an
        // unloaded chunk, and a block entity without long storage.
        if (level == null || pos == null || !level.isLoaded(pos)) {
            return null;
        }
        BlockEntity target = level.getBlockEntity(pos);
        return target instanceof LongEnergyStorage storage ? storage : null;
    }

    public static Reading read(@Nullable IEnergyStorage standard, @Nullable LongEnergyStorage exact) {
        // The long-valued storage wins when both are given; with neither, the reading is zero of
        // zero.
        if (exact != null) {
            return new Reading(exact.getEnergyStored(), exact.getMaxEnergyStored());
        }
        if (standard != null) {
            return new Reading(standard.getEnergyStored(), standard.getMaxEnergyStored());
        }
        return new Reading(0L, 0L);
    }
}

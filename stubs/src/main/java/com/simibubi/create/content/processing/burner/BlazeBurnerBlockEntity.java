// Stand-in for Create: the blaze burner's block entity (its fuel level and remaining burn time, saved as "fuelLevel" and "burnTimeRemaining"), written from this project's calls; not the real API.
package com.simibubi.create.content.processing.burner;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BlazeBurnerBlockEntity extends SmartBlockEntity {
    /** The fuel burning now: 0 none, 1 regular, 2 the strongest. */
    protected int fuelLevel;
    /** Ticks left before the fuel is burnt out. */
    protected int remainingBurnTime;

    public BlazeBurnerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("fuelLevel", fuelLevel);
        tag.putInt("burnTimeRemaining", remainingBurnTime);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        fuelLevel = tag.getInt("fuelLevel");
        remainingBurnTime = tag.getInt("burnTimeRemaining");
    }

    /** Brings the block's state in line with the fuel; the stand-in's burner block has no heat property, so nothing changes. */
    public void updateBlockState() {
    }

    /** A creative burner needs no fuel. */
    protected boolean isCreative;

    public boolean isCreative() {
        return isCreative;
    }

    /** Most burn time the burner holds (the stand-in's cap on fuel). */
    public static final int MAX_HEAT_CAPACITY = 10000;

    /** Takes one item of fuel (1600 ticks, the regular fuel) unless the burner is full or creative; true when taken. */
    public boolean tryUpdateFuel(net.minecraft.world.item.ItemStack itemStack, boolean forceOverflow, boolean simulate) {
        if (isCreative || itemStack.isEmpty() || !forceOverflow && remainingBurnTime + 1600 > MAX_HEAT_CAPACITY) {
            return false;
        }
        if (!simulate) {
            remainingBurnTime = Math.min(MAX_HEAT_CAPACITY, remainingBurnTime + 1600);
            fuelLevel = Math.max(fuelLevel, 1);
            notifyUpdate();
        }
        return true;
    }
}

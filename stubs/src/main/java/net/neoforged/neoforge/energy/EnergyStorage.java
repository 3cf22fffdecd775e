// Stand-in for NeoForge: a plain energy buffer with capacity and transfer limits, written from this project's calls; not the real API.
package net.neoforged.neoforge.energy;

/**
 * A buffer holding energy up to its capacity and moving at most maxReceive or maxExtract per call.
 * A simulated call returns the amount without changing the stored energy.
 */
public class EnergyStorage implements IEnergyStorage {
    protected int energy;
    protected int capacity;
    protected int maxReceive;
    protected int maxExtract;

    public EnergyStorage(int capacity) {
        this(capacity, capacity, capacity, 0);
    }

    public EnergyStorage(int capacity, int maxReceive, int maxExtract) {
        this(capacity, maxReceive, maxExtract, 0);
    }

    public EnergyStorage(int capacity, int maxReceive, int maxExtract, int energy) {
        this.capacity = capacity;
        this.maxReceive = maxReceive;
        this.maxExtract = maxExtract;
        this.energy = Math.max(0, Math.min(capacity, energy));
    }

    @Override
    public int receiveEnergy(int toReceive, boolean simulate) {
        if (!canReceive() || toReceive <= 0) return 0;
        int received = Math.min(capacity - energy, Math.min(maxReceive, toReceive));
        if (!simulate) energy += received;
        return received;
    }

    @Override
    public int extractEnergy(int toExtract, boolean simulate) {
        if (!canExtract() || toExtract <= 0) return 0;
        int extracted = Math.min(energy, Math.min(maxExtract, toExtract));
        if (!simulate) energy -= extracted;
        return extracted;
    }

    @Override
    public int getEnergyStored() {
        return energy;
    }

    @Override
    public int getMaxEnergyStored() {
        return capacity;
    }

    @Override
    public boolean canExtract() {
        return maxExtract > 0;
    }

    @Override
    public boolean canReceive() {
        return maxReceive > 0;
    }

    /** The stored energy as an int tag. */
    public net.minecraft.nbt.Tag serializeNBT(net.minecraft.core.HolderLookup.Provider registries) {
        return net.minecraft.nbt.IntTag.valueOf(energy);
    }

    /**
     * A tag that is not an IntTag is ignored here and the energy stays as it was, unlike NeoForge,
     * which throws IllegalArgumentException.
     */
    public void deserializeNBT(net.minecraft.core.HolderLookup.Provider registries, net.minecraft.nbt.Tag tag) {
        if (tag instanceof net.minecraft.nbt.IntTag value) energy = value.getAsInt();
    }
}

/*
 * Energy storage with long-valued amounts, which EnergyStorageProbe prefers over IEnergyStorage
 * when reading stored energy and capacity.
 */
package com.solraro.gadgetsandgizmos.lib.power;

public interface LongEnergyStorage {
    long receiveEnergy(long amount, boolean simulate);

    long extractEnergy(long amount, boolean simulate);

    long getEnergyStored();

    long getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}

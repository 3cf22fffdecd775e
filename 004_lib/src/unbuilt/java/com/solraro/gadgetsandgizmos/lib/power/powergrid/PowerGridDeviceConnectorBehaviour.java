/*
 * Makes a device connector share a neighbouring electrical storage with the PowerGrid circuit
 * while such a storage is present, and behave as a normal FE bridge otherwise. Initialize and tick
 * check for the host storage and call activate when sharing starts. Activate drains the bridge
 * buffer into legacyEnergy, builds a fresh storage circuit and refreshes the storage's connector
 * set. While shared, settle and configure pass storage state into the circuit, and the
 * bridge-related overrides report no proxy, no main behaviour, no bridge and no buffer. When the
 * storage disappears and the faced position is loaded, the connector rebuilds its circuit as a
 * bridge again.
 */
package com.solraro.gadgetsandgizmos.lib.power.powergrid;

import com.solraro.gadgetsandgizmos.lib.power.ElectricalStorage;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.patryk3211.powergrid.electricity.base.ElectricBehaviour;
import org.patryk3211.powergrid.electricity.base.IElectricEntity;
import org.patryk3211.powergrid.electricity.deviceconnector.BridgeElectricBehaviour;
import org.patryk3211.powergrid.electricity.deviceconnector.DeviceConnectorBlock;
import org.patryk3211.powergrid.electricity.deviceconnector.DeviceConnectorBlockEntity;
import org.patryk3211.powergrid.electricity.febridge.IFEBridgeHandler;
import org.patryk3211.powergrid.electricity.sim.ElectricWire;

/**
 * Device connector behaviour that, while attached to a Gadgets electrical storage,
 * shares that storage with the PowerGrid circuit instead of using its own FE bridge buffer.
 */
public final class PowerGridDeviceConnectorBehaviour extends BridgeElectricBehaviour {
    /**
     * Stays null until the first activate, and is replaced by a new circuit on every activation.
     */
    private PowerGridStorageCircuit circuit;
    private boolean shared;
    /**
     * Energy taken from the FE bridge buffer on activation and fed into the storage during settle;
     * it is saved to NBT so it survives reloads.
     */
    private long legacyEnergy;

    public PowerGridDeviceConnectorBehaviour(DeviceConnectorBlockEntity host, Supplier<ElectricWire> wire) {
        // The bridge endpoint is the block the connector faces.
        super(host, host.getBlockPos().relative(host.getBlockState().getValue(DeviceConnectorBlock.FACING)), wire);
    }

    public boolean shared() { return shared; }

    public void buildCircuit(IElectricEntity.CircuitBuilder builder) { circuit.build(builder); }
    /**
     * Report zero before any circuit has been built.
     */
    public double watts() { return circuit == null ? 0.0 : circuit.watts(); }
    public double volts() { return circuit == null ? 0.0 : circuit.volts(); }
    public double amps() { return circuit == null ? 0.0 : circuit.amps(); }

    @Override
    public void initialize() {
        ElectricalStorage storage = PowerGridDeviceConnectors.host(blockEntity);
        if (storage == null) {
            super.initialize();
            return;
        }
        activate(storage);
        baseInitialize();
    }

    @Override
    public void tick() {
        ElectricalStorage storage = PowerGridDeviceConnectors.host(blockEntity);
        if (storage != null) {
            if (!shared) activate(storage);
            PowerGridDeviceConnectors.synchronize(storage);
            return;
        }
        if (shared) {
            circuit.disable();
            BlockPos pos = getPos().relative(blockEntity.getBlockState().getValue(DeviceConnectorBlock.FACING));
            if (!getWorld().isLoaded(pos)) return; // revert only with the endpoint it serves
            shared = false;
            rebuildCircuit(false);
        }
        super.tick();
    }

    /**
     * While shared, these overrides hide every bridge role, so nothing treats the connector as an
     * FE proxy or buffer.
     */
    @Override protected boolean isProxy() { return !shared && super.isProxy(); }
    @Override public Optional<ElectricBehaviour> getMainBehaviour() { return shared ? Optional.empty() : super.getMainBehaviour(); }
    @Override public IFEBridgeHandler getBridgeBehaviour() { return shared ? null : super.getBridgeBehaviour(); }
    @Override public boolean isFE() { return !shared && super.isFE(); }
    @Override public long getBufferedAmount() { return shared ? 0 : super.getBufferedAmount(); }

    @Override
    public void remove() {
        ElectricalStorage storage = PowerGridDeviceConnectors.host(blockEntity);
        if (storage != null) {
            // Synchronize with the storage before the connector goes away.
            PowerGridDeviceConnectors.synchronize(storage);
            PowerGridDeviceConnectors.invalidate(storage);
        }
        super.remove();
    }

    @Override
    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Negative stored values are clamped to zero.
        legacyEnergy = Math.max(0L, tag.getLong("GadgetsLegacyEnergy"));
    }

    @Override
    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // The key is removed at zero, so stale legacy energy is not left in the tag.
        if (legacyEnergy > 0) tag.putLong("GadgetsLegacyEnergy", legacyEnergy);
        else tag.remove("GadgetsLegacyEnergy");
    }

    /**
     * Runs only while shared and only on the server. Legacy energy drains by whatever the storage
     * accepts, so 500 pending with 200 accepted leaves 300 for later calls. The circuit is then
     * told whether any wires are connected.
     */
    void settle(ElectricalStorage storage, long tick) {
        if (!shared || getWorld().isClientSide) return;
        if (legacyEnergy > 0)
            legacyEnergy -= storage.electricalStorage().receiveEnergy(legacyEnergy, false);
        circuit.settle(storage, tick, !getConnections().isEmpty());
    }

    /**
     * Ignored unless shared, since the circuit exists only after activation.
     */
    void configure(long stored, long capacity, int connectors, double watts, double volts) {
        if (shared)
            circuit.configure(stored, capacity, connectors, watts, volts, PowerGridWireLimits.amps(this));
    }

    private void activate(ElectricalStorage storage) {
        // Carry over energy left in the FE bridge buffer.
        IFEBridgeHandler prev = super.getBridgeBehaviour();
        if (prev != null) {
            legacyEnergy += Math.max(0, prev.getAmount());
            prev.setAmount(0);
        }
        circuit = new PowerGridStorageCircuit();
        shared = true;
        rebuildCircuit(false);
        // Invalidate and refresh run after sharing starts, so the storage picks up this
        // connector's new circuit.
        PowerGridDeviceConnectors.invalidate(storage);
        PowerGridDeviceConnectors.refresh(storage);
    }
}

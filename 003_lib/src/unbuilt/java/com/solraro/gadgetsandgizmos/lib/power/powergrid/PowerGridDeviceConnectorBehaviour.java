/*
 * Switches a PowerGrid device connector between its inherited FE bridge mode and a shared mode,
 * used while the block it faces is an ElectricalStorage. Entering shared mode moves energy the
 * bridge held into legacyEnergy, creates a PowerGridStorageCircuit and makes the overrides hide
 * the bridge, proxy and FE roles. PowerGridDeviceConnectors drives shared connectors through
 * settle and configure. When the storage disappears and its position is loaded, the connector
 * returns to bridge mode and rebuilds its circuit.
 */
package com.solraro.gadgetsandgizmos.lib.power.powergrid;

import com.solraro.gadgetsandgizmos.lib.power.ElectricalStorage;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.patryk3211.powergrid.electricity.base.ElectricBehaviour;
import org.patryk3211.powergrid.electricity.base.IElectricEntity;
import org.patryk3211.powergrid.electricity.deviceconnector.BridgeElectricBehaviour;
import org.patryk3211.powergrid.electricity.deviceconnector.DeviceConnectorBlock;
import org.patryk3211.powergrid.electricity.deviceconnector.DeviceConnectorBlockEntity;
import org.patryk3211.powergrid.electricity.febridge.IFEBridgeHandler;
import org.patryk3211.powergrid.electricity.sim.ElectricWire;

public final class PowerGridDeviceConnectorBehaviour extends BridgeElectricBehaviour {
	private PowerGridStorageCircuit circuit;
	private boolean shared;
	private long legacyEnergy;

	public PowerGridDeviceConnectorBehaviour(DeviceConnectorBlockEntity host, Supplier<ElectricWire> wire) {
		super(host, host.getBlockPos().relative(host.getBlockState().getValue(DeviceConnectorBlock.FACING)), wire);
	}

	public boolean shared() {
		return shared;
	}

	public void buildCircuit(IElectricEntity.CircuitBuilder builder) {
		// Relies on activate having created the circuit.
		circuit.build(builder);
	}

	/**
	 * These read zero until shared mode has created a circuit.
	 */
	public double watts() { return circuit == null ? 0d : circuit.watts(); }
	public double volts() { return circuit == null ? 0d : circuit.volts(); }
	public double amps() { return circuit == null ? 0d : circuit.amps(); }

	@Override
	public void initialize() {
		var storage = PowerGridDeviceConnectors.host(blockEntity);

		if (storage == null) {
			super.initialize();
			return;
		}

		// In shared mode, baseInitialize is used in place of super.initialize.
		activate(storage);
		baseInitialize();
	}

	@Override
	public void tick() {
		var storage = PowerGridDeviceConnectors.host(blockEntity);

		if (storage != null) {
			// Whichever connector ticks first settles the whole storage, since synchronize ignores
			// repeat calls within a tick.
			if (!shared)
				activate(storage);

			PowerGridDeviceConnectors.synchronize(storage);
			return;
		}

		if (shared) {
			circuit.disable();
			var pos = getPos().relative(blockEntity.getBlockState().getValue(DeviceConnectorBlock.FACING));

			// While the facing position is unloaded the connector stays shared with its circuit
			// disabled, so chunk unloading does not revert it.
			if (!getWorld().isLoaded(pos))
				return;

			shared = false;
			rebuildCircuit(false);
		}

		super.tick();
	}

	@Override
	protected boolean isProxy() { return !shared && super.isProxy(); }
	@Override
	public Optional<ElectricBehaviour> getMainBehaviour() {
		return shared ? Optional.empty() : super.getMainBehaviour();
	}
	@Override
	public IFEBridgeHandler getBridgeBehaviour() {
		return shared ? null : super.getBridgeBehaviour();
	}

	@Override
	public boolean isFE() {
		return !shared && super.isFE();
	}

	@Override
	public long getBufferedAmount() {
		return shared ? 0L : super.getBufferedAmount();
	}

	@Override
	public void remove() {
		var storage = PowerGridDeviceConnectors.host(blockEntity);

		if (storage != null) {
			PowerGridDeviceConnectors.synchronize(storage);
			PowerGridDeviceConnectors.invalidate(storage);
		}
		super.remove();
	}

	@Override
	public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
		super.read(tag, registries, clientPacket);
		// Negative saved values read as zero, and write removes the key at zero.
		legacyEnergy = Math.max(0L, tag.getLong("GadgetsLegacyEnergy"));
	}

	@Override
	public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
		super.write(tag, registries, clientPacket);

		if (legacyEnergy > 0L)
			tag.putLong("GadgetsLegacyEnergy", legacyEnergy);
		else
			tag.remove("GadgetsLegacyEnergy");
	}

	void settle(ElectricalStorage storage, long tick) {
		if (!shared || getWorld().isClientSide) return;

		// Energy kept from bridge mode is paid in first, and whatever the storage refuses waits
		// for later settles.
		if (legacyEnergy > 0L)
			legacyEnergy -= storage.electricalStorage().receiveEnergy(legacyEnergy, false);

		circuit.settle(storage, tick, !getConnections().isEmpty());
	}

	void configure(long stored, int connectors, double watts, double volts) {
		if (shared)
			circuit.configure(stored, connectors, watts, volts);
	}

	private void activate(ElectricalStorage storage) {
		// Calls super directly because the override returns null once shared.
		var prev = super.getBridgeBehaviour();

		if (prev != null) {
			// The amount is zeroed after moving so it is not counted twice, and negative amounts
			// are ignored.
			legacyEnergy += Math.max(0L, prev.getAmount());
			prev.setAmount(0L);
		}

		circuit = new PowerGridStorageCircuit();
		shared = true;
		rebuildCircuit(false);
		// Invalidating forces rediscovery, so refresh includes this connector straight away.
		PowerGridDeviceConnectors.invalidate(storage);
		PowerGridDeviceConnectors.refresh(storage);
	}
}

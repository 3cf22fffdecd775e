/*
 * Exposes a block entity's FE storage to a PowerGrid circuit as one voltage source per port, each
 * across a pair of terminals. buildCircuit gives every source providers that read the voltages and
 * resistances arrays, so tick only has to rewrite those arrays on the server after moving energy
 * based on the last solve. behaviour() must be called before refreshConnections or connected do
 * anything, since both return early while it is null. Only ports whose owner is the host's
 * position count as local; clicks on other ports are forwarded to their owner.
 */
package com.solraro.gadgetsandgizmos.lib.power.powergrid;

import com.solraro.gadgetsandgizmos.lib.power.EnergyUnitConversion;
import com.solraro.gadgetsandgizmos.lib.power.LongEnergyStorage;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.Arrays;
import java.util.List;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.patryk3211.powergrid.electricity.base.ElectricBehaviour;
import org.patryk3211.powergrid.electricity.base.IElectric;
import org.patryk3211.powergrid.electricity.base.IElectricEntity;
import org.patryk3211.powergrid.electricity.base.ITerminalPlacement;
import org.patryk3211.powergrid.electricity.febridge.FEInverterBlockEntity;
import org.patryk3211.powergrid.electricity.febridge.IFEBridgeHandler;
import org.patryk3211.powergrid.electricity.sim.node.ProvidedVoltageSourceCoupling;

public final class PowerGridEnergyBridge {
	private final SmartBlockEntity host;
	private final Supplier<LongEnergyStorage> storage;
	private final Supplier<List<PowerGridEnergyPort>> ports;
	private final IntSupplier sharedPorts;
	private final ProvidedVoltageSourceCoupling[] sources;
	private final double[] voltages;
	/**
	 * Internal resistance per port, starting at 1000 to match the value each source is created
	 * with.
	 */
	private final float[] resistances;
	private ElectricBehaviour behaviour;
	/**
	 * Local ports seen by the last refreshConnections; null until the first call, so that first
	 * call never breaks wires.
	 */
	private List<PowerGridEnergyPort> prevPorts;

	public PowerGridEnergyBridge(SmartBlockEntity host, Supplier<LongEnergyStorage> storage,
			Supplier<List<PowerGridEnergyPort>> ports, int portCount, IntSupplier sharedPorts) {
		this.host = host;
		this.storage = storage;
		this.ports = ports;
		this.sharedPorts = sharedPorts;
		sources = new ProvidedVoltageSourceCoupling[portCount];
		voltages = new double[portCount];
		resistances = new float[portCount];
		Arrays.fill(resistances, 1000f);
	}

	public ElectricBehaviour behaviour() {
		// The cast requires the host to also implement IElectricEntity.
		if (behaviour == null) behaviour = new ElectricBehaviour((SmartBlockEntity & IElectricEntity) host);
		return behaviour;
	}

	public void buildCircuit(IElectricEntity.CircuitBuilder builder) {
		// Port n uses terminals 2n and 2n+1.
		builder.setTerminalCount(sources.length * 2);

		for (int idx = 0; idx < sources.length; idx++) {
			// The lambdas capture this copied index and read the arrays on each solve, so tick can
			// change them without rebuilding the circuit.
			int port = idx;
			var source = new ProvidedVoltageSourceCoupling(builder.terminalNode(idx * 2), builder.terminalNode(idx * 2 + 1), 1000f);
			source.setVoltageProvider(() -> voltages[port]);
			source.setResistanceProvider(() -> resistances[port]);
			sources[idx] = source;
			builder.add(source);
		}
	}

	public ITerminalPlacement terminal(int idx) {
		// Terminal idx is terminal idx % 2 of port idx / 2, so idx 5 is terminal 1 of port 2.
		if (idx < 0 || idx >= sources.length * 2) return null;

		var port = port(idx / 2);
		if (port == null) return null;

		var state = port.connectorState();
		if (!(state.getBlock() instanceof IElectric electric)) return null;
		var terminal = electric.terminal(state, idx % 2);
		if (terminal == null) return null;

		return new ITerminalPlacement() {
			@Override
			public boolean check(Vec3 pos) {
				// The host-relative position is shifted to world space, then unprojected into the
				// connector's frame for its own check.
				return terminal.check(port.unproject(pos.add(Vec3.atLowerCornerOf(host.getBlockPos()))));
			}
			@Override
			public Vec3 getOrigin() {
				// The connector's origin is projected to world space, then shifted back relative
				// to the host.
				return port.project(terminal.getOrigin()).subtract(Vec3.atLowerCornerOf(host.getBlockPos()));
			}
		};
	}

	public InteractionResult redirectWire(UseOnContext ctx) {
		for (var port : ports.get()) {
			// Other owners' ports are matched by bounds grown by 0.01, so a click exactly on a
			// face still counts.
			if (port.owner().equals(host.getBlockPos()) || !port.bounds().inflate(0.01).contains(ctx.getClickLocation()))
				continue;

			var target = IElectric.getAt(ctx.getLevel(), port.owner());
			if (target == null) continue;

			var hit = new BlockHitResult(ctx.getClickLocation(), ctx.getClickedFace(), port.owner(), ctx.isInside());
			return target.onWire(ctx.getLevel().getBlockState(port.owner()),
				new UseOnContext(ctx.getPlayer(), ctx.getHand(), hit));
		}

		return InteractionResult.PASS;
	}

	public void tick() {
		if (host.getLevel() == null || host.getLevel().isClientSide) return;
		refreshConnections();

		var energy = storage.get();
		double wattsToFE = IFEBridgeHandler.wattToFE();
		double voltsToFE = IFEBridgeHandler.voltToFE();

		for (int idx = 0; idx < sources.length; idx++) {
			var source = sources[idx];
			// A missing port, an unbuilt circuit or a bad conversion ratio leaves the port at 0 V
			// behind 1,000,000 ohms.
			if (port(idx) == null || source == null || !Double.isFinite(wattsToFE) || wattsToFE <= 0d
				|| !Double.isFinite(voltsToFE) || voltsToFE <= 0d) {
				voltages[idx] = 0d;
				resistances[idx] = 1_000_000f;
				continue;
			}

			// Positive watts counts as flow into storage, as the full-storage check below assumes.
			double voltage = source.getPositive().getVoltage() - source.getNegative().getVoltage();
			double watts = source.getCurrent() * voltage;
			if (connected(idx) && source.getNetwork() != null && source.isConverged()
				&& Double.isFinite(voltage) && Math.abs(watts) > 1e-9) {
				// Input is capped at terminal voltage times voltsToFE, so 12 V with voltsToFE 10
				// allows 120 FE; output has no cap here.
				long limit = watts >= 0d
					? (long)Math.min(Long.MAX_VALUE, Math.abs(voltage) * voltsToFE)
					: Long.MAX_VALUE;
				EnergyUnitConversion.transfer(energy, watts, wattsToFE, limit);
			}

			// Each sharing port gets an equal slice of the stored energy, capped at the inverter
			// buffer size, and that slice sets the source voltage.
			long available = energy.getEnergyStored() / Math.max(1, sharedPorts.getAsInt());
			double buffer = Math.min(available, FEInverterBlockEntity.energyBufferSize());
			voltages[idx] = buffer / voltsToFE;

			double maxWatts = buffer / wattsToFE;
			// Buffer 1000 FE with voltsToFE 10 and wattsToFE 2 gives 100 V, 500 W and 100*100/1000
			// = 10 ohms; an empty buffer falls back to 1000 ohms.
			double resistance = maxWatts > 0d ? voltages[idx] * voltages[idx] / (2d * maxWatts) : 1000d;
			// A full storage blocks further input.
			if (watts > 0d && energy.getEnergyStored() >= energy.getMaxEnergyStored()) resistance = 1_000_000d;
			// Clamping keeps every port's resistance above zero.
			resistances[idx] = (float)Math.clamp(resistance, 1e-6d, 1_000_000d);
		}
	}

	public double wattHours() {
		return EnergyUnitConversion.wattHours(storage.get().getEnergyStored(), IFEBridgeHandler.wattToFE());
	}

	public void refreshConnections() {
		if (behaviour == null || host.getLevel() == null) return;

		var current = ports.get().stream().filter(port -> port.owner().equals(host.getBlockPos())).toList();
		if (current.equals(prevPorts)) return;
		// On the server, wires are broken only when the local port set has changed since an
		// earlier call.
		if (prevPorts != null && !host.getLevel().isClientSide) behaviour.breakConnections();
		prevPorts = current;
		behaviour.refreshConnectionEntities();
	}

	private PowerGridEnergyPort port(int idx) {
		for (var port : ports.get()) {
			if (port.index() == idx && port.owner().equals(host.getBlockPos())) return port;
		}
		return null;
	}

	private boolean connected(int idx) {
		if (behaviour == null) return false;

		for (var endpoint : behaviour.getConnections().keySet()) {
			// An endpoint on terminal 2n or 2n+1 counts as a wire on port n.
			if (endpoint.getTerminal() / 2 == idx) return true;
		}

		return false;
	}
}

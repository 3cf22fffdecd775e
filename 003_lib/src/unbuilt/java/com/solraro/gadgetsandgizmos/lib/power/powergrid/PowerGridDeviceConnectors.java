/*
 * Tracks the device connectors around a multiblock's members and coordinates them per game tick.
 * connections discovers connectors once per tick and caches the result. synchronize, reached from
 * connector ticks, lets each shared connector settle against the pooled storage once per tick.
 * refresh then pushes the pooled energy, the connector count and each face's output limits to
 * them. setOutput and setVoltage change one face's limits and refresh at once, and snapshot writes
 * the current figures into a tag.
 */
package com.solraro.gadgetsandgizmos.lib.power.powergrid;

import com.solraro.gadgetsandgizmos.lib.power.ConnectorOutputLimits;
import com.solraro.gadgetsandgizmos.lib.power.ElectricalStorage;
import com.solraro.gadgetsandgizmos.lib.power.EnergyUnitConversion;
import com.solraro.gadgetsandgizmos.lib.power.LongEnergyStorage;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.patryk3211.powergrid.electricity.base.ElectricBehaviour;
import org.patryk3211.powergrid.electricity.deviceconnector.DeviceConnectorBlock;
import org.patryk3211.powergrid.electricity.deviceconnector.DeviceConnectorBlockEntity;
import org.patryk3211.powergrid.electricity.febridge.IFEBridgeHandler;

/** Discovers device connectors around multiblock members and projects them onto pooled power. */
public final class PowerGridDeviceConnectors {
	/**
	 * Weak keys let a State go once its storage is no longer referenced.
	 */
	private static final Map<LongEnergyStorage, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

	private PowerGridDeviceConnectors() { }

	private static final class State {
		long discoveryTick = Long.MIN_VALUE;
		long settledTick = Long.MIN_VALUE;
		/**
		 * Set during synchronize so nested synchronize and refresh calls return early.
		 */
		boolean settling;
		List<Connection> connections = List.of();
	}

	public record Connection(BlockPos member, Direction face, BlockPos connector) { }

	/**
	 * Returns the storage block that the connector's FACING points at, or null if that block is
	 * unloaded, is not a storage, or the connector has no FACING.
	 */
	public static ElectricalStorage host(BlockEntity connector) {
		var level = connector.getLevel();

		if (level == null || !connector.getBlockState().hasProperty(DeviceConnectorBlock.FACING))
			return null;

		var pos = connector.getBlockPos().relative(connector.getBlockState().getValue(DeviceConnectorBlock.FACING));
		return level.isLoaded(pos) && level.getBlockEntity(pos) instanceof ElectricalStorage storage
			? storage : null;
	}

	public static List<Connection> connections(ElectricalStorage storage) {
		var level = level(storage);
		if (level == null) return List.of();

		var state = state(storage);
		// The cached list is reused for the rest of the game tick.
		if (state.discoveryTick == level.getGameTime()) return state.connections;

		var members = storage.electricalMembers();
		var res = new ArrayList<Connection>();

		for (var member : members) {
			for (var face : Direction.values()) {
				var pos = member.getBlockPos().relative(face);
				if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof DeviceConnectorBlockEntity connector))
					continue;

				// A connector counts only if it faces back at the member: one on the member's UP
				// side must face DOWN.
				if (connector.getBlockState().getValue(DeviceConnectorBlock.FACING) == face.getOpposite())
					res.add(new Connection(member.getBlockPos().immutable(), face, pos.immutable()));
			}
		}

		// Sorting by member position and then face keeps the order stable across ticks.
		res.sort(Comparator.<Connection>comparingLong(val -> val.member().asLong())
			.thenComparing(val -> val.face().ordinal()));
		state.connections = List.copyOf(res);
		state.discoveryTick = level.getGameTime();
		return state.connections;
	}

	public static void synchronize(ElectricalStorage storage) {
		var level = level(storage);
		if (level == null || level.isClientSide) return;

		var state = state(storage);
		long tick = level.getGameTime();

		// Runs at most once per game tick per storage, and not while already settling.
		if (state.settling || state.settledTick == tick) return;
		state.settling = true;
		state.settledTick = tick;

		try {
			for (var connection : connections(storage)) {
				var bridge = behaviour(level, connection);
				if (bridge != null) bridge.settle(storage, tick);
			}
		} finally {
			// Run in finally so a throwing settle cannot leave the flag set; refresh then pushes
			// the post-settle energy.
			state.settling = false;
			refresh(storage);
		}
	}

	public static void refresh(ElectricalStorage storage) {
		var level = level(storage);
		// Skipped while settling because synchronize refreshes once settling ends.
		if (level == null || state(storage).settling) return;

		var connections = connections(storage);
		long energy = storage.electricalStorage().getEnergyStored();

		for (var connection : connections) {
			if (!(level.getBlockEntity(connection.member()) instanceof ElectricalStorage member)) continue;
			var bridge = behaviour(level, connection);
			var limits = member.connectorOutputLimits();
			// connections.size() counts every discovered connector, including ones without this
			// behaviour type.
			if (bridge != null) bridge.configure(energy, connections.size(), limits.watts(connection.face()), limits.volts(connection.face()));
		}
	}

	/**
	 * Forces the next connections call to rediscover.
	 */
	public static void invalidate(ElectricalStorage storage) { state(storage).discoveryTick = Long.MIN_VALUE; }

	public static boolean setOutput(ElectricalStorage storage, BlockPos pos, Direction face, double watts) {
		return setOutputSetting(storage, pos, face, limits -> limits.setWatts(face, watts));
	}

	public static boolean setVoltage(ElectricalStorage storage, BlockPos pos, Direction face, double volts) {
		return setOutputSetting(storage, pos, face, limits -> limits.setVolts(face, volts));
	}

	private static boolean setOutputSetting(ElectricalStorage storage, BlockPos pos, Direction face,
			Predicate<ConnectorOutputLimits> setting) {
		var level = level(storage);
		if (level == null || level.isClientSide) return false;

		var connection = connections(storage).stream()
			.filter(val -> val.member().equals(pos) && val.face() == face)
			.findFirst().orElse(null);
		// Rejects faces with no discovered connector, or whose connector no longer faces the
		// member.
		if (connection == null || !(level.getBlockEntity(connection.connector()) instanceof DeviceConnectorBlockEntity connector)
			|| connector.getBlockState().getValue(DeviceConnectorBlock.FACING) != face.getOpposite())
			return false;

		if (!(level.getBlockEntity(pos) instanceof ElectricalStorage member)) return false;
		// If the setter returns false, nothing is marked, synced or refreshed.
		if (!setting.test(member.connectorOutputLimits())) return false;
		var target = level.getBlockEntity(pos);
		target.setChanged();
		// sendData is used only for a SmartBlockEntity member.
		if (target instanceof SmartBlockEntity smart) smart.sendData();
		refresh(storage);
		return true;
	}

	public static void snapshot(ElectricalStorage storage, CompoundTag data) {
		data.putBoolean("PowerGrid", true);

		double ratio = IFEBridgeHandler.wattToFE();
		// Energy and capacity are written in watt-hours using the current watt-to-FE ratio.
		data.putDouble("PowerGridWattHours", EnergyUnitConversion.wattHours(storage.electricalStorage().getEnergyStored(), ratio));
		data.putDouble("PowerGridCapacityWh", EnergyUnitConversion.wattHours(storage.electricalStorage().getMaxEnergyStored(), ratio));

		var level = level(storage);
		var rows = new ListTag();

		// Without a level, the connector list is written empty.
		if (level != null) for (var connection : connections(storage)) {
			if (!(level.getBlockEntity(connection.member()) instanceof ElectricalStorage member)) continue;

			var row = new CompoundTag();
			row.putLong("Member", connection.member().asLong());
			row.putLong("Connector", connection.connector().asLong());
			row.putString("Face", connection.face().getName());
			row.putDouble("Watts", member.connectorOutputLimits().watts(connection.face()));
			row.putDouble("Volts", member.connectorOutputLimits().volts(connection.face()));

			var bridge = behaviour(level, connection);

			// ActualWatts keeps only the negated transfer, clamped at zero; TransferWatts is the raw value.
			row.putDouble("ActualWatts", bridge == null ? 0d : Math.max(0d, -bridge.watts()));
			// Connectors without this behaviour report zeros.
			row.putDouble("ActualVolts", bridge == null ? 0d : bridge.volts());
			row.putDouble("ActualAmps", bridge == null ? 0d : bridge.amps());
			row.putDouble("TransferWatts", bridge == null ? 0d : bridge.watts());
			rows.add(row);
		}

		data.put("PowerGridConnectors", rows);
	}

	private static State state(ElectricalStorage storage) {
		// Keyed by the pooled storage, so every member of one multiblock shares one State.
		return STATES.computeIfAbsent(storage.electricalStorage(), key -> new State());
	}

	private static Level level(ElectricalStorage storage) {
		// Falls back to the pooled storage's level, then to the first member's level, and gives
		// null when there are no members.
		if (storage instanceof BlockEntity member) return member.getLevel();
		if (storage.electricalStorage() instanceof BlockEntity controller) return controller.getLevel();

		var members = storage.electricalMembers();
		return members.isEmpty() ? null : members.getFirst().getLevel();
	}

	private static PowerGridDeviceConnectorBehaviour behaviour(Level level, Connection connection) {
		if (!level.isLoaded(connection.connector()) || !(level.getBlockEntity(connection.connector()) instanceof DeviceConnectorBlockEntity connector))
			return null;

		// Null unless the connector is loaded and carries this class's behaviour.
		return connector.getBehaviour(ElectricBehaviour.TYPE) instanceof PowerGridDeviceConnectorBehaviour bridge ? bridge : null;
	}
}

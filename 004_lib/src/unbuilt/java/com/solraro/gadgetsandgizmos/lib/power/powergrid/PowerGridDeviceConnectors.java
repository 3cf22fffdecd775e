/*
 * Finds the device connector blocks that face the member blocks of a shared storage, then drives
 * their PowerGrid behaviours from that storage. Per-storage state caches the connection list once
 * per game tick and keeps a settling flag. synchronize settles each connector at most once per
 * tick and then calls refresh, which is skipped while settling so configure never runs during a
 * settle. The output setters check that the connector still faces the member before changing that
 * member's limits, then save, sync and refresh. snapshot writes the same connections into NBT rows
 * for the stats screen.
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

/**
 * Shared PowerGrid representation for a physical PowerGrid power faucet driving
 * one complete GAG member or member network.
 */
public final class PowerGridDeviceConnectors {
    /**
     * Keyed weakly by the storage object, so an entry lasts only as long as that storage and every
     * member sharing it shares one State; the synchronized wrapper guards map access only, not the
     * State fields.
     */
    private static final Map<LongEnergyStorage, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private PowerGridDeviceConnectors() {
    }

    private static final class State {
        /**
         * Long.MIN_VALUE cannot match a normal game time, so it means discovery has not run yet or
         * was invalidated.
         */
        long discoveryTick = Long.MIN_VALUE;
        long settledTick = Long.MIN_VALUE;
        /**
         * Set only during synchronize, to block re-entrant synchronize and refresh calls made from
         * inside a settle.
         */
        boolean settling;
        List<Connection> connections = List.of();
    }

    /**
     * member is the storage block, face is the member side the connector touches, and connector is
     * the connector block one step away on that side.
     */
    public record Connection(BlockPos member, Direction face, BlockPos connector) {
    }

    /** Resolves a PowerGrid connector to the GAG member behind its front face. */
    public static ElectricalStorage host(BlockEntity connector) {
        // The connector's FACING points toward its host; null comes back for a detached entity, a
        // block without FACING, an unloaded chunk or a non-storage block.
        Level level = connector.getLevel();
        if (level == null || !connector.getBlockState().hasProperty(DeviceConnectorBlock.FACING))
            return null;
        BlockPos pos = connector.getBlockPos().relative(connector.getBlockState().getValue(DeviceConnectorBlock.FACING));
        return level.isLoaded(pos) && level.getBlockEntity(pos) instanceof ElectricalStorage storage
            ? storage : null;
    }

    /** Returns the faces with connector blocks attached to the host network. */
    public static List<Connection> connections(ElectricalStorage storage) {
        Level level = level(storage);
        if (level == null)
            return List.of();

        State state = state(storage);
        // A repeat call in the same tick returns the same immutable list; invalidate forces a
        // rescan.
        if (state.discoveryTick == level.getGameTime())
            return state.connections;

        List<? extends BlockEntity> members = storage.electricalMembers();
        List<Connection> res = new ArrayList<>();
        for (BlockEntity member : members) {
            for (Direction face : Direction.values()) {
                BlockPos pos = member.getBlockPos().relative(face);
                if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof DeviceConnectorBlockEntity connector))
                    continue;
                // An adjacent connector counts only if its FACING points back at this member, for
                // example a connector on the member's north side must face south.
                if (connector.getBlockState().getValue(DeviceConnectorBlock.FACING) == face.getOpposite())
                    res.add(new Connection(member.getBlockPos().immutable(), face, pos.immutable()));
            }
        }
        // Sorting by packed member position, then face ordinal, gives the same order whatever
        // order electricalMembers returns.
        res.sort(Comparator.comparingLong((Connection val) -> val.member.asLong())
            .thenComparing(val -> val.face.ordinal()));
        state.connections = List.copyOf(res);
        state.discoveryTick = level.getGameTime();
        return state.connections;
    }

    /** Synchronizes GAG-side settings and stops duplicate same-tick calls. */
    public static void synchronize(ElectricalStorage storage) {
        Level level = level(storage);
        if (level == null || level.isClientSide)
            return;

        State state = state(storage);
        long tick = level.getGameTime();
        // Returns on re-entry from inside a settle or on a second call in the same tick.
        if (state.settling || state.settledTick == tick)
            return;
        state.settling = true;
        state.settledTick = tick;
        // The finally block clears the flag and refreshes even if a settle throws, so refresh is
        // never left blocked.
        try {
            for (Connection connection : connections(storage)) {
                PowerGridDeviceConnectorBehaviour bridge = behaviour(level, connection);
                if (bridge != null)
                    bridge.settle(storage, tick);
            }
        } finally {
            state.settling = false;
            refresh(storage);
        }
    }

    /** Applies current internal power and configured slot outputs to PowerGrid. */
    public static void refresh(ElectricalStorage storage) {
        Level level = level(storage);
        if (level == null || state(storage).settling)
            return;

        List<Connection> connections = connections(storage);
        // These are totals for the shared storage; configure also gets the connection count so it
        // can split them.
        long energy = storage.electricalStorage().getEnergyStored();
        long capacity = storage.electricalStorage().getMaxEnergyStored();
        for (Connection connection : connections) {
            // Limits come from the member at each connection, so every member keeps its own
            // per-face watts and volts.
            if (!(level.getBlockEntity(connection.member()) instanceof ElectricalStorage member))
                continue;
            PowerGridDeviceConnectorBehaviour bridge = behaviour(level, connection);
            ConnectorOutputLimits limits = member.connectorOutputLimits();
            if (bridge != null)
                bridge.configure(energy, capacity, connections.size(), limits.watts(connection.face),
                    limits.signedVolts(connection.face));
        }
    }

    /** Invalidates cached connector discovery data. */
    public static void invalidate(ElectricalStorage storage) {
        state(storage).discoveryTick = Long.MIN_VALUE;
    }

    public static boolean setOutput(ElectricalStorage storage, BlockPos pos, Direction face, double watts) {
        return setOutputSetting(storage, pos, face, limits -> limits.setWatts(face, watts));
    }

    public static boolean setVoltage(ElectricalStorage storage, BlockPos pos, Direction face, double volts) {
        return setOutputSetting(storage, pos, face, limits -> limits.setVolts(face, volts));
    }

    public static boolean setPolarity(ElectricalStorage storage, BlockPos pos, Direction face, int sign) {
        return setOutputSetting(storage, pos, face, limits -> limits.setPolarity(face, sign));
    }

    /**
     * The predicate returns whether the limits accepted the value; on false nothing is marked
     * changed and nothing is refreshed.
     */
    private static boolean setOutputSetting(ElectricalStorage storage, BlockPos pos, Direction face,
            Predicate<ConnectorOutputLimits> setting) {
        Level level = level(storage);
        if (level == null || level.isClientSide)
            return false;
        // The lookup uses the cached list, so pos must be the exact member position and face the
        // member side.
        Connection connection = connections(storage).stream()
            .filter(val -> val.member().equals(pos) && val.face() == face)
            .findFirst()
            .orElse(null);
        if (connection == null)
            return false;
        // The connector is checked again because the cached list can be up to one tick old.
        if (!(level.getBlockEntity(connection.connector()) instanceof DeviceConnectorBlockEntity connector)
                || connector.getBlockState().getValue(DeviceConnectorBlock.FACING) != face.getOpposite())
            return false;
        if (!(level.getBlockEntity(pos) instanceof ElectricalStorage member)
                || !setting.test(member.connectorOutputLimits()))
            return false;
        BlockEntity target = level.getBlockEntity(pos);
        // setChanged marks the member for saving, and sendData also pushes the new limits to
        // clients for SmartBlockEntity members.
        target.setChanged();
        if (target instanceof SmartBlockEntity smart)
            smart.sendData();
        refresh(storage);
        return true;
    }

    /** Adds PowerGrid-specific data to the normal GAG electrical stats UI. */
    public static void snapshot(ElectricalStorage storage, CompoundTag data) {
        data.putBoolean("PowerGrid", true);
        // The same watts-to-FE ratio converts stored FE and capacity into watt-hours.
        double ratio = IFEBridgeHandler.wattToFE();
        data.putDouble("PowerGridWattHours", EnergyUnitConversion.wattHours(storage.electricalStorage().getEnergyStored(), ratio));
        data.putDouble("PowerGridCapacityWh", EnergyUnitConversion.wattHours(storage.electricalStorage().getMaxEnergyStored(), ratio));

        Level level = level(storage);
        ListTag rows = new ListTag();
        if (level != null) {
            for (Connection connection : connections(storage)) {
                if (!(level.getBlockEntity(connection.member()) instanceof ElectricalStorage member))
                    continue;
                CompoundTag row = new CompoundTag();
                row.putLong("Member", connection.member().asLong());
                row.putLong("Connector", connection.connector().asLong());
                row.putString("Face", connection.face().getName());
                row.putDouble("Watts", member.connectorOutputLimits().watts(connection.face()));
                row.putDouble("Volts", member.connectorOutputLimits().volts(connection.face()));
                row.putInt("Polarity", member.connectorOutputLimits().polarity(connection.face()));
                PowerGridDeviceConnectorBehaviour bridge = behaviour(level, connection);
                // ActualWatts is non-zero only when the bridge's watts are negative: -120 gives
                // 120 and +50 gives 0, while TransferWatts keeps the signed value.
                row.putDouble("ActualWatts", bridge == null ? 0 : Math.max(0, -bridge.watts()));
                row.putDouble("ActualVolts", bridge == null ? 0 : bridge.volts());
                row.putDouble("ActualAmps", bridge == null ? 0 : bridge.amps());
                row.putDouble("TransferWatts", bridge == null ? 0 : bridge.watts());
                rows.add(row);
            }
        }
        data.put("PowerGridConnectors", rows);
    }

    private static State state(ElectricalStorage storage) {
        // The key is the shared storage object, not the ElectricalStorage passed in, so several
        // members of one network resolve to one State.
        return STATES.computeIfAbsent(storage.electricalStorage(), key -> new State());
    }

    /**
     * The level comes from the storage itself, then its storage object, then its first member;
     * with no members it is null and callers skip all work.
     */
    private static Level level(ElectricalStorage storage) {
        if (storage instanceof BlockEntity member)
            return member.getLevel();
        if (storage.electricalStorage() instanceof BlockEntity controller)
            return controller.getLevel();
        List<? extends BlockEntity> members = storage.electricalMembers();
        return members.isEmpty() ? null : members.getFirst().getLevel();
    }

    private static PowerGridDeviceConnectorBehaviour behaviour(Level level, Connection connection) {
        // Null for an unloaded chunk, a block that is not a device connector, or a connector whose
        // electric behaviour is not this bridge type.
        if (!level.isLoaded(connection.connector()) || !(level.getBlockEntity(connection.connector()) instanceof DeviceConnectorBlockEntity connector))
            return null;
        return connector.getBehaviour(ElectricBehaviour.TYPE) instanceof PowerGridDeviceConnectorBehaviour bridge ? bridge : null;
    }
}

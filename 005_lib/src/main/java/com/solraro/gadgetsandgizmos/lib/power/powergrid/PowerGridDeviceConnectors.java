/*
 * Pairs energy blocks that share one storage with the PowerGrid device connectors attached to any
 * of their faces, keeping one discovery State per shared storage object so every co-operating
 * member reads the same cache. connections() scans all six faces of each member, keeps connectors
 * that face back toward it, sorts them and reuses the list for up to 100 ticks or until
 * invalidate() marks it stale. synchronize() lets each connector's behaviour settle once per game
 * tick and then calls refresh(), which pushes energy, capacity, connector count and per-face
 * limits to every connector. The setters change one member's face limits and then refresh all
 * connectors, and snapshot() writes totals and per-connector rows into a tag.
 */
package com.solraro.gadgetsandgizmos.lib.power.powergrid;

import com.solraro.gadgetsandgizmos.lib.power.ConnectorOutputLimits;
import com.solraro.gadgetsandgizmos.lib.power.ElectricalStorage;
import com.solraro.gadgetsandgizmos.lib.power.EnergyUnitConversion;
import com.solraro.gadgetsandgizmos.lib.power.LongEnergyStorage;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
 * Pairs this package's energy blocks with PowerGrid device connectors.
 *
 * <p>A member exposes one shared storage and all of its co-operating members expose the same
 * storage. Discovery is centralized here and cached for a limited number of ticks, or until one
 * of the watched block positions is invalidated.</p>
 */
public final class PowerGridDeviceConnectors {
    private PowerGridDeviceConnectors() {}

    /**
     * Keyed by the object returned by electricalStorage(), not by the member, so all members
     * sharing that storage share one State; weak keys let an entry go once nothing else references
     * the storage, and iteration over values() is done while holding the map's own lock.
     */
    private static final Map<LongEnergyStorage, State> STATES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * One connector attached to one face of a member. One member can participate in many
     * connections through different faces.
     */
    public record Connection(BlockPos member, Direction face, BlockPos connector) {}

    /**
     * Resolves the electrical host adjacent to a device connector.
     *
     * @param connector PowerGrid connector used by the device adapter
     * @return the compatible host or null
     */
    public static ElectricalStorage host(BlockEntity connector) {
        // Returns null when the connector has no level or its block state lacks FACING.
        var level = connector.getLevel();
        if (level == null || !connector.getBlockState().hasProperty(DeviceConnectorBlock.FACING))
            return null;
        // Looks at the block the connector faces: a connector facing NORTH at (0,64,0) checks
        // (0,64,-1), and an unloaded position gives null instead of loading it.
        var position = connector.getBlockPos().relative(connector.getBlockState()
                .getValue(DeviceConnectorBlock.FACING));
        return level.isLoaded(position) ? ElectricalStorage.find(level.getBlockEntity(position)) : null;
    }

    /**
     * Finds every compatible PowerGrid device connector around the members of a storage.
     *
     * <p>All faces of the members owned by the storage are scanned and the immutable result is
     * retained for up to 100 ticks unless invalidated. The returned collection is shared; callers
     * must not mutate it.</p>
     *
     * @param storage conservation holder
     * @return deterministic connector list or empty when unloaded
     */
    public static List<Connection> connections(ElectricalStorage storage) {
        var level = level(storage);
        if (level == null) return List.of();
        var state = state(storage);
        var members = storage.electricalMembers();
        var tick = level.getGameTime();
        // Reuse requires the same Level and the same members list by identity, no invalidation,
        // and a tick inside [discoveryTick, discoveryTick + 99]; discovered at tick 1000, the list
        // is reused through 1099 and rescanned at 1100, and a tick earlier than discoveryTick also
        // forces a rescan.
        if (state.level.get() == level && state.members.get() == members &&
                state.discoveryTick != Long.MIN_VALUE && tick >= state.discoveryTick && tick - state.discoveryTick < 100)
            return state.connections;
        var results = new ArrayList<Connection>();
        // Cleared before rescanning so positions of former members or neighbours stop triggering
        // invalidate(Level, BlockPos).
        state.watched.clear();
        for (var member : members) {
            // A connector may be attached to any side, so every side is inspected.
            for (Direction direction : Direction.values()) {
                var position = member.getBlockPos().relative(direction);
                // Member positions and all six neighbours are watched even when unloaded, so a
                // connector appearing there later can invalidate this cache.
                state.watched.add(member.getBlockPos().immutable());
                state.watched.add(position.immutable());
                // Unloaded neighbours are skipped so the scan never loads chunks through
                // getBlockEntity.
                if (!level.isLoaded(position)) continue;
                // A connector on the member's EAST side must face WEST; this is the same pairing
                // host() resolves from the connector's side.
                if (level.getBlockEntity(position) instanceof DeviceConnectorBlockEntity connector &&
                        connector.getBlockState().getValue(DeviceConnectorBlock.FACING) == direction.getOpposite())
                    // The connector faces back toward the member.
                    results.add(new Connection(member.getBlockPos().immutable(), direction,
                            position.immutable()));
            }
        }
        // Sorting by packed member position, then face ordinal, makes the order independent of the
        // order of electricalMembers().
        results.sort(Comparator.<Connection>comparingLong(entry -> entry.member().asLong())
                .thenComparing(entry -> entry.face().ordinal()));
        // Immutable copy, shared with every caller until the next rescan.
        state.connections = List.copyOf(results);
        state.discoveryTick = tick;
        state.level = new WeakReference<>(level);
        state.members = new WeakReference<>(members);
        return state.connections;
    }

    /**
     * Settles energy between the storage and all linked connectors, then refreshes them.
     *
     * <p>A reentrancy guard prevents settle -> refresh recursion.</p>
     *
     * @param storage conservation holder
     */
    public static void synchronize(ElectricalStorage storage) {
        // Server only; clients never settle.
        var level = level(storage);
        if (level == null || level.isClientSide) return;
        var state = state(storage);
        long now = level.getGameTime();
        // Settle at most once per tick and never while already settling.
        if (state.settling || state.settledTick == now) return;
        state.settling = true;
        // Set before the loop so any nested synchronize in this tick also returns at once.
        state.settledTick = now;
        try {
            for (var connection : connections(storage)) {
                var behaviour = behaviour(level, connection);
                if (behaviour != null) behaviour.settle(storage, now);
            }
        } finally {
            // The flag is cleared before refresh() because refresh() does nothing while settling;
            // refresh runs even if a settle call throws.
            state.settling = false;
            refresh(storage);
        }
    }

    /**
     * Pushes the current energy, capacity and per-face output limits to every linked connector.
     */
    public static void refresh(ElectricalStorage storage) {
        var level = level(storage);
        // Skipped while settling so connectors are not reconfigured halfway through a settlement
        // pass.
        if (level == null || state(storage).settling) return;
        var connections = connections(storage);
        if (connections.isEmpty()) return;
        // Energy and capacity are read once from the shared storage, so every connector receives
        // the same totals.
        long energy = storage.electricalStorage().getEnergyStored();
        long capacity = storage.electricalStorage().getMaxEnergyStored();
        for (var connection : connections) {
            // Limits come from the member that owns the face, not from the shared storage.
            var member = ElectricalStorage.find(level.getBlockEntity(connection.member()));
            if (member == null) continue;
            var pairBehaviour = behaviour(level, connection);
            var pairConfiguration = member.connectorOutputLimits();
            // connections.size() is the connector count across all members of the storage.
            if (pairBehaviour != null) pairBehaviour.configure(energy, capacity, connections.size(),
                    pairConfiguration.watts(connection.face()),
                    pairConfiguration.signedVolts(connection.face()));
        }
    }

    /**
     * Forces the storage to rediscover its connectors on the next query.
     */
    public static void invalidate(ElectricalStorage storage) {
        // Long.MIN_VALUE fails the cache check in connections(), forcing a rescan on the next
        // call.
        state(storage).discoveryTick = Long.MIN_VALUE;
    }

    /**
     * Invalidates every storage whose watched neighborhood contains the changed block.
     * A null position invalidates all storage tracked for the level.
     *
     * @param level level containing the event
     * @param changed changed block or null for a bulk topology event
     */
    public static void invalidate(Level level, BlockPos changed) {
        // Holding the map lock is required while iterating a synchronizedMap view; states whose
        // weak level has been cleared never match.
        synchronized (STATES) {
            for (var state : STATES.values())
                if (state.level.get() == level && (changed == null || state.watched.contains(changed)))
                    state.discoveryTick = Long.MIN_VALUE;
        }
    }

    /**
     * Releases all discovery state retained for a world.
     *
     * @param level world being unloaded
     */
    public static void forget(Level level) {
        synchronized (STATES) {
            // removeIf on the values view removes whole entries from the map.
            STATES.values().removeIf(state -> state.level.get() == level);
        }
    }

    /**
     * Releases every retained discovery state.
     */
    public static void clear() {
        // A single call on the synchronized map, so no explicit lock is taken.
        STATES.clear();
    }

    /**
     * Changes one connector's output watt limit. The connection must exist and the connector must
     * still face the member; on success the member is updated and all connectors are refreshed.
     *
     * @param storage conservation holder expected to own the member
     * @param member actual member position
     * @param face output face on that member
     * @param watts requested maximum watts
     * @return true when the setting was accepted
     */
    public static boolean setOutput(ElectricalStorage storage, BlockPos member, Direction face, double watts) {
        return setOutputSetting(storage, member, face, limits -> limits.setWatts(face, watts));
    }
    /**
     * Same checks and side effects as setOutput, changing the face's voltage.
     */
    public static boolean setVoltage(ElectricalStorage storage, BlockPos member, Direction face, double volts) {
        return setOutputSetting(storage, member, face, limits -> limits.setVolts(face, volts));
    }
    /**
     * Same checks and side effects as setOutput, changing the face's polarity.
     */
    public static boolean setPolarity(ElectricalStorage storage, BlockPos member, Direction face, int polarity) {
        return setOutputSetting(storage, member, face, limits -> limits.setPolarity(face, polarity));
    }

    /**
     * The predicate applies the change and returns whether the limits accepted it; false stops
     * before any side effect.
     */
    private static boolean setOutputSetting(ElectricalStorage storage, BlockPos member, Direction face,
                                            Predicate<ConnectorOutputLimits> setting) {
        var level = level(storage);
        if (level == null || level.isClientSide) return false;
        // The match needs the exact member position and face from the possibly cached connection
        // list.
        var connection = connections(storage).stream()
                .filter(entry -> entry.member().equals(member) && entry.face() == face)
                .findFirst().orElse(null);
        // The cached list may be up to 100 ticks old, so the live connector and its facing are
        // checked again.
        if (connection == null || !(level.getBlockEntity(connection.connector()) instanceof DeviceConnectorBlockEntity connector) ||
                connector.getBlockState().getValue(DeviceConnectorBlock.FACING) != face.getOpposite())
            return false;
        // The change is applied to the limits of the block at member, which may differ from other
        // members of the storage.
        var selected = ElectricalStorage.find(level.getBlockEntity(member));
        if (selected == null || !setting.test(selected.connectorOutputLimits())) return false;
        // After marking the change, a Create SmartBlockEntity sends its data so clients see the
        // new limits.
        selected.electricalChanged();
        var memberEntity = level.getBlockEntity(member);
        if (memberEntity instanceof SmartBlockEntity smart) {
            smart.sendData();
        }
        // All connectors are refreshed, not just the changed one.
        refresh(storage);
        return true;
    }

    /**
     * Copies the stored energy totals and the per-connector limits and live values into the given
     * tag without erasing its other data.
     *
     * @param storage conservation holder
     * @param output tag to write into
     */
    public static void snapshot(ElectricalStorage storage, CompoundTag output) {
        // Existing keys in output are left untouched; only these keys are written or replaced.
        output.putBoolean("PowerGrid", true);
        // Energy and capacity are converted to watt-hours with the factor from
        // IFEBridgeHandler.wattToFE().
        double wattHour = IFEBridgeHandler.wattToFE();
        output.putDouble("PowerGridWattHours", EnergyUnitConversion.wattHours(storage.electricalStorage().getEnergyStored(), wattHour));
        output.putDouble("PowerGridCapacityWh", EnergyUnitConversion.wattHours(storage.electricalStorage().getMaxEnergyStored(), wattHour));
        var level = level(storage);
        var connections = new ListTag();
        // With no level the connector list is written empty.
        if (level != null) for (var connection : connections(storage)) {
            var member = ElectricalStorage.find(level.getBlockEntity(connection.member()));
            // Rows are skipped for members that no longer resolve to a storage.
            if (member == null) continue;
            var row = new CompoundTag();
            row.putLong("Member", connection.member().asLong());
            row.putLong("Connector", connection.connector().asLong());
            row.putString("Face", connection.face().getName());
            row.putDouble("Watts", member.connectorOutputLimits().watts(connection.face()));
            row.putDouble("Volts", member.connectorOutputLimits().volts(connection.face()));
            row.putInt("Polarity", member.connectorOutputLimits().polarity(connection.face()));
            var behaviour = behaviour(level, connection);
            // ActualWatts holds only the outgoing power, taken as the negated connector power;
            // TransferWatts keeps the connector's raw signed value.
            row.putDouble("ActualWatts", behaviour == null ? 0 : Math.max(0, -behaviour.watts()));
            // Unloaded or incompatible connectors report zero live values.
            row.putDouble("ActualVolts", behaviour == null ? 0 : behaviour.volts());
            row.putDouble("ActualAmps", behaviour == null ? 0 : behaviour.amps());
            row.putDouble("TransferWatts", behaviour == null ? 0 : behaviour.watts());
            connections.add(row);
        }
        output.put("PowerGridConnectors", connections);
    }

    private static State state(ElectricalStorage storage) {
        // Keyed by electricalStorage(), so any member that passes in the shared storage finds the
        // same State.
        return STATES.computeIfAbsent(storage.electricalStorage(), ignored -> new State());
    }

    private static Level level(ElectricalStorage storage) {
        // Tries the storage itself, then its storage object, then the first member; null with no
        // members makes most public methods no-ops.
        if (storage instanceof BlockEntity entity) return entity.getLevel();
        if (storage.electricalStorage() instanceof BlockEntity entity) return entity.getLevel();
        var members = storage.electricalMembers();
        return members.isEmpty() ? null : members.getFirst().getLevel();
    }

    /**
     * Null unless the connector position is loaded and its ElectricBehaviour is this package's
     * connector behaviour.
     */
    private static PowerGridDeviceConnectorBehaviour behaviour(Level level, Connection connection) {
        if (level.isLoaded(connection.connector()) &&
                level.getBlockEntity(connection.connector()) instanceof DeviceConnectorBlockEntity connector &&
                connector.getBehaviour(ElectricBehaviour.TYPE) instanceof PowerGridDeviceConnectorBehaviour behaviour)
            return behaviour;
        return null;
    }

    private static final class State {
        /**
         * Long.MIN_VALUE means never discovered or invalidated.
         */
        long discoveryTick = Long.MIN_VALUE;
        /**
         * Long.MIN_VALUE means never settled, so the first synchronize always runs.
         */
        long settledTick = Long.MIN_VALUE;
        boolean settling;
        List<Connection> connections = List.of();

        WeakReference<Level> level = new WeakReference<>(null);
        /**
         * Compared by identity only; a weak reference avoids keeping an old members list alive.
         */
        WeakReference<List<? extends BlockEntity>> members = new WeakReference<>(null);
        /**
         * Member positions and their neighbours from the last scan, tested by invalidate(Level,
         * BlockPos).
         */
        final Set<BlockPos> watched = new HashSet<>();
    }
}

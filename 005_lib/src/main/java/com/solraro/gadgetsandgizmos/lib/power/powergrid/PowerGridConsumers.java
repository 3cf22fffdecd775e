/*
 * Handles every device connector that faces the blocks of one multi-block ElectricalConsumer,
 * settling each connector and splitting the consumer's demand among them. Each connector's tick
 * calls synchronize. A stamp per level, keyed by the members' lowest position, lets only the first
 * call for a given tick and demand do the work. Because the map is a WeakHashMap keyed by Level, a
 * level's stamps can be dropped once nothing else holds that level. host resolves the block in
 * front of a connector.
 */
package com.solraro.gadgetsandgizmos.lib.power.powergrid;

import com.solraro.gadgetsandgizmos.lib.power.ElectricalConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.patryk3211.powergrid.electricity.base.ElectricBehaviour;
import org.patryk3211.powergrid.electricity.deviceconnector.DeviceConnectorBlock;
import org.patryk3211.powergrid.electricity.deviceconnector.DeviceConnectorBlockEntity;

public final class PowerGridConsumers {
    private static final Map<Level, Map<BlockPos, Stamp>> UPDATED = new WeakHashMap<>();

    private PowerGridConsumers() {}

    public static ElectricalConsumer host(BlockEntity connector) {
        Level level = connector.getLevel();
        if (level == null || !connector.getBlockState().hasProperty(DeviceConnectorBlock.FACING)) return null;
        // The consumer is the block that the connector's FACING side points at, and it is looked
        // up only when that position is loaded.
        BlockPos pos = connector.getBlockPos().relative(connector.getBlockState().getValue(DeviceConnectorBlock.FACING));
        return level.isLoaded(pos) ? ElectricalConsumer.find(level.getBlockEntity(pos)) : null;
    }

    public static void synchronize(ElectricalConsumer consumer) {
        List<? extends BlockEntity> members = consumer.electricalMembers();
        if (members.isEmpty()) return;
        Level level = members.getFirst().getLevel();
        if (level == null || level.isClientSide) return;

        // Every member gives the same smallest position, so the whole structure shares one stamp
        // whichever member's connector calls first.
        BlockPos anchor = members.stream().map(BlockEntity::getBlockPos).min(Vec3i::compareTo).orElseThrow();
        Map<BlockPos, Stamp> updated = UPDATED.computeIfAbsent(level, ignored -> new HashMap<>());
        Stamp stamp = new Stamp(level.getGameTime(), consumer.demandWatts());
        // put returns the previous stamp. If it is equal, this tick has already been handled with
        // the same demand. If the demand changes within the tick, the work runs again.
        if (stamp.equals(updated.put(anchor, stamp))) return;

        List<PowerGridDeviceConnectorBehaviour> connections = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        for (BlockEntity member : members) {
            if (member.getLevel() != level || member.isRemoved()) continue;
            for (Direction face : Direction.values()) {
                BlockPos pos = member.getBlockPos().relative(face);
                if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof DeviceConnectorBlockEntity connector)) continue;
                // A connector counts only if it faces back toward this member, not merely if it
                // sits beside it.
                if (connector.getBlockState().getValue(DeviceConnectorBlock.FACING) != face.getOpposite()) continue;
                // A connector touching two members would otherwise be collected twice.
                if (!seen.add(pos)) continue;
                ElectricBehaviour behaviour = connector.getBehaviour(ElectricBehaviour.TYPE);
                if (behaviour instanceof PowerGridDeviceConnectorBehaviour bridge && host(connector) != null) connections.add(bridge);
            }
        }

        // Only wired connectors share the demand. With 300 W and three connectors found, two of
        // them wired, each wired one gets 150 W and the unwired one gets 0. max(1, count) avoids
        // dividing by zero when none is wired.
        int count = (int) connections.stream().filter(bridge -> !bridge.getConnections().isEmpty()).count();
        for (PowerGridDeviceConnectorBehaviour bridge : connections) {
            ElectricalConsumer target = host(bridge.blockEntity);
            if (target == null) continue;
            // Energy from the previous configuration is delivered before the source is resized for
            // the new demand.
            bridge.settle(target);
            bridge.configureConsumer(target, bridge.getConnections().isEmpty() ? 0 : consumer.demandWatts() / Math.max(1, count));
        }
    }

    private record Stamp(long tick, double watts) {}
}

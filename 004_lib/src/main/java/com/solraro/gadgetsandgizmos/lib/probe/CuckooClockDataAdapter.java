/*
 * Exposes one readable "time" port on Create cuckoo clock block entities, turning the clock's
 * level day time into display text through ClockTime. The same fixed port list is returned for
 * every clock, and isSupplemental always reports true.
 */
package com.solraro.gadgetsandgizmos.lib.probe;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.time.ClockTime;
import com.simibubi.create.content.kinetics.clock.CuckooClockBlockEntity;

import java.util.List;

import net.minecraft.world.level.Level;

public final class CuckooClockDataAdapter implements BlockEntityDataAdapter<CuckooClockBlockEntity> {
    private static final List<BlockEntityDataPort> PORTS = List.of(
            BlockEntityDataPort.readable("time", "string")
    );

    @Override
    public Class<CuckooClockBlockEntity> targetType() {
        return CuckooClockBlockEntity.class;
    }

    @Override
    public boolean isSupplemental() {
        return true;
    }

    @Override
    public List<BlockEntityDataPort> ports(CuckooClockBlockEntity target) {
        return PORTS;
    }

    @Override
    public GraphValue read(CuckooClockBlockEntity target, String portId) {
        // A removed block entity, or one with no level, yields null rather than a value, as does
        // any port id other than "time".
        if (target == null || target.isRemoved() || target.getLevel() == null) {
            return null;
        }

        if ("time".equals(portId)) {
            Level level = target.getLevel();
            // floorMod keeps the value in 0..23999 even for a negative day time, e.g. -1 becomes
            // 23999 and 25000 becomes 1000.
            long dayTime = Math.floorMod(level.getDayTime(), 24_000L);
            if (!level.dimensionType().natural()) {
                // Dimensions without a natural day cycle get a fast-spinning clock
                dayTime = (dayTime * 24L) % 24_000L;
            }
            return GraphValue.string(ClockTime.world(dayTime).text());
        }

        return null;
    }
}

/*
 * Reads numeric telemetry by port name from altitude sensor and navigation table block entities.
 * It returns null whenever the block or the port does not apply. Altitude works only on a sensor;
 * angle and distance work only on a navigation table. For distance, the table's own center and its
 * stored target are both put into world space before measuring.
 */
package com.solraro.gadgetsandgizmos.lib.probe;

import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;
import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;

import dev.simulated_team.simulated.content.blocks.altitude_sensor.AltitudeSensorBlockEntity;
import dev.simulated_team.simulated.content.blocks.nav_table.NavTableBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class SimulatedBlockTelemetry {
    private SimulatedBlockTelemetry() {
    }

    public static boolean isNavigationTable(@Nullable BlockEntity target) {
        return target instanceof NavTableBlockEntity;
    }

    public static @Nullable Vec3 targetCoordinates(@Nullable BlockEntity target) {
        return target instanceof NavTableBlockEntity table ? table.getTargetPosition(true) : null;
    }

    public static @Nullable Double readNumber(@Nullable BlockEntity target, String port) {
        if ("altitude".equals(port) && target instanceof AltitudeSensorBlockEntity sensor) {
            return (double) sensor.getWorldHeight();
        }
        if (!(target instanceof NavTableBlockEntity table)) {
            return null;
        }
        if ("angle_to_target".equals(port)) {
            return (double) table.getRelativeAngle();
        }
        if (!"distance_to_target".equals(port)) {
            return null;
        }
        Vec3 localTarget = table.getTargetPosition(false);
        if (localTarget == null) {
            // -1 means a table with no target set. Null is kept for "this port or block does not
            // apply".
            return -1.0D;
        }
        Vec3 from = WorldSpaces.toWorldPosition(table, table.getBlockPos().getCenter());
        Vec3 to = SableTransformApi.projectOut(table.getLevel(), localTarget);
        // Only horizontal distance counts and the y difference is dropped: from (0, 64, 0) to (3,
        // 200, 4) gives 5.
        return Math.hypot(from.x - to.x, from.z - to.z);
    }
}

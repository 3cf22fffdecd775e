/*
 * Exposes a thruster block entity as named graph ports: reading goes through reflective getter
 * calls on the underlying owner, and writing goes through PropulsionThrusterControl. ports decides
 * which ports exist for a block entity. read maps each port name to one or more getter names.
 * write accepts only a finite number, applies it, then marks the block changed and asks the owner
 * to recompute thrust and resync. Every method re-resolves the control from the block entity, so a
 * block that is not a thruster is rejected on each call rather than once.
 */
package com.solraro.gadgetsandgizmos.lib.compat.propulsion;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.probe.BlockEntityDataAdapter;
import com.solraro.gadgetsandgizmos.lib.probe.BlockEntityDataPort;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class PropulsionThrusterDataAdapter implements BlockEntityDataAdapter<BlockEntity> {

    @Override
    public Class<BlockEntity> targetType() {
        // Targeting the base BlockEntity type means the adapter is offered every block entity.
        // Thrusters are then told apart only by PropulsionThrusterControl.of returning non-null.
        return BlockEntity.class;
    }

    @Override
    public List<BlockEntityDataPort> ports(BlockEntity target) {
        PropulsionThrusterControl control = PropulsionThrusterControl.of(target);
        if (control == null) {
            // A block entity that is not a thruster gets no ports rather than an error.
            return List.of();
        }

        ArrayList<BlockEntityDataPort> ports = new ArrayList<>();
        for (String writable : List.of("throttle", "power", "direct_signal")) {
            ports.add(BlockEntityDataPort.readWrite(writable, "number"));
        }
        for (String readable : List.of("current_thrust", "max_thrust", "obstruction", "fuel_amount",
                "fuel_capacity", "energy_stored", "energy_capacity")) {
            ports.add(BlockEntityDataPort.readable(readable, "number"));
        }
        ports.add(BlockEntityDataPort.readable("active", "boolean"));
        // Vector ports are listed only when a vector control resolves. read and write check this
        // again, because the block's state can differ between calls.
        if (PropulsionThrusterControl.vector(target) != null) {
            ports.add(BlockEntityDataPort.readWrite("vector_angle_x", "number"));
            ports.add(BlockEntityDataPort.readWrite("vector_angle_y", "number"));
            ports.add(BlockEntityDataPort.readable("current_vector_angle_x", "number"));
            ports.add(BlockEntityDataPort.readable("current_vector_angle_y", "number"));
        }
        return List.copyOf(ports);
    }

    @Override
    public GraphValue read(BlockEntity target, String port) {
        PropulsionThrusterControl control = PropulsionThrusterControl.of(target);
        if (control == null || port == null) {
            return null;
        }
        Object owner = control.target();
        return switch (port) {
            // throttle and direct_signal both report the raw getPower value. power reports it
            // times 15, which is the inverse of the divide in write, so a getPower of 0.5 reads as
            // 7.5.
            case "throttle", "direct_signal" -> GraphValue.number(number(owner, "getPower"));
            case "power" -> GraphValue.number(number(owner, "getPower") * 15.0);
            case "current_thrust" -> GraphValue.number(
                    PropulsionThrusterAccess.currentThrust(owner));
            case "max_thrust" -> GraphValue.number(PropulsionThrusterAccess.maximumThrust(owner));
            case "obstruction" -> GraphValue.number(number(owner, "getUnobstructedBlocks"));
            case "fuel_amount" -> GraphValue.number(number(owner, "getFuelAmountMb"));
            case "fuel_capacity" -> GraphValue.number(number(owner, "getFuelCapacityMb"));
            // Getter names are tried in order and the first finite number wins, so owners that
            // name the same quantity differently still work. If none answers, the port reads 0.0.
            case "energy_stored" -> GraphValue.number(number(owner, "getEnergyStoredFe",
                    "getEnergyAmountFe"));
            case "energy_capacity" -> GraphValue.number(number(owner,
                    "getTotalEnergyCapacityForComputer", "getEnergyCapacity", "getEnergyCapacityFe"));
            // Any result other than Boolean.TRUE, including null from a failed call, reads as
            // false.
            case "active" -> GraphValue.bool(Boolean.TRUE.equals(
                    PropulsionThrusterAccess.call(owner, "isActive")));
            case "vector_angle_x", "vector_angle_y", "current_vector_angle_x",
                    "current_vector_angle_y" -> {
                PropulsionThrusterControl vector = PropulsionThrusterControl.vector(target);
                if (vector == null) yield null;
                // Target angles are the requested values and current angles are the live ones. All
                // four are read from the same map returned by getVectorAngles.
                String key = switch (port) {
                    case "vector_angle_x" -> "targetX";
                    case "vector_angle_y" -> "targetY";
                    case "current_vector_angle_x" -> "currentX";
                    default -> "currentY";
                };
                yield GraphValue.of(vector.getVectorAngles().get(key));
            }
            // An unknown port name reads as null rather than throwing.
            default -> null;
        };
    }

    @Override
    public boolean write(BlockEntity target, String port, GraphValue value) {
        // Null, non-number, NaN and infinite values are refused before any control lookup, so a
        // bad value never reaches setThrottle.
        if (value == null || !"number".equals(value.type()) || !Double.isFinite(value.asNumber())) {
            return false;
        }
        PropulsionThrusterControl control = PropulsionThrusterControl.of(target);
        if (control == null || port == null) {
            return false;
        }
        switch (port) {
            case "throttle", "direct_signal" -> control.setThrottle(value.asNumber());
            // Writing 7.5 to power sets the throttle to 0.5, matching the times-15 read.
            case "power" -> control.setThrottle(value.asNumber() / 15.0);
            case "vector_angle_x", "vector_angle_y" -> {
                PropulsionThrusterControl vector = PropulsionThrusterControl.vector(target);
                if (vector == null) return false;
                // A port carries only one axis, so the other axis is read back from the current
                // targets and passed through unchanged. Writing 30 to vector_angle_x while targetY
                // is 10 calls setVectorAngles(30, 10). The cast requires targetX and targetY to
                // hold Numbers.
                Map<String, Object> angles = vector.getVectorAngles();
                vector.setVectorAngles(
                        "vector_angle_x".equals(port) ? value.asNumber()
                                : ((Number) angles.get("targetX")).doubleValue(),
                        "vector_angle_y".equals(port) ? value.asNumber()
                                : ((Number) angles.get("targetY")).doubleValue());
            }
            default -> {
                return false;
            }
        }
        // Reached only after a successful set. setChanged marks the block for saving, then
        // dirtyThrust and sendData are invoked by name on the owner so thrust is recomputed and
        // the new values are sent out.
        control.target().setChanged();
        PropulsionThrusterAccess.call(control.target(), "dirtyThrust");
        PropulsionThrusterAccess.call(control.target(), "sendData");
        return true;
    }

    /**
     * Returns the first finite numeric result among the named getters, or 0.0 when none exists or
     * all fail.
     */
    private static double number(Object owner, String... methods) {
        for (String method : methods) {
            Object value = PropulsionThrusterAccess.call(owner, method);
            if (value instanceof Number number && Double.isFinite(number.doubleValue())) {
                return number.doubleValue();
            }
        }
        return 0.0;
    }
}

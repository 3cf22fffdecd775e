/*
 * Exercises four shipping and power helpers through their public calls. The bridge test places a
 * Battery block entity in a fresh server level and backs it with an in-memory Store. It calls
 * buildCircuit once, then calls tick after each change to the ports list, the shared count or the
 * solved current, and reads the results off the two circuit elements it got back. The port, fuel
 * tracker, bindings and heading tests are pure value checks with no world. Store is a bounded
 * counter: each transfer is clamped to the free space or to the energy held, and a simulated
 * transfer leaves the count unchanged.
 */
package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.solraro.gadgetsandgizmos.lib.power.LongEnergyStorage;
import com.solraro.gadgetsandgizmos.lib.power.powergrid.PowerGridEnergyBridge;
import com.solraro.gadgetsandgizmos.lib.power.powergrid.PowerGridEnergyPort;
import com.solraro.gadgetsandgizmos.lib.scm.ScmHeadingControl;
import com.solraro.gadgetsandgizmos.lib.shipping.FuelBurnTracker;
import com.solraro.gadgetsandgizmos.lib.shipping.LogisticsBindings;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.patryk3211.powergrid.electricity.base.IElectricEntity;
import org.patryk3211.powergrid.electricity.sim.node.ProvidedVoltageSourceCoupling;

/** The PowerGrid bridge of pooled energy, fuel burn tracking, logistics bindings and heading control. */
class PowerAndShippingTest {
    private static final Block BATTERY = new Block(BlockBehaviour.Properties.of());
    /**
     * The factory returns null because the test builds Battery instances directly; the type only
     * has to list BATTERY as a valid block.
     */
    private static final BlockEntityType<Battery> BATTERY_TYPE = new BlockEntityType<>((pos, state) -> null, Set.of(BATTERY));

    @Test
    void bridgeOffersStoredEnergyAsAVoltageSourceAndChargesFromTheGrid() {
        ServerLevel level = new MinecraftServer().overworld();
        Battery host = new Battery(new BlockPos(4, 70, 4), BATTERY.defaultBlockState());
        level.setBlockEntity(host);
        Store store = new Store(9_000, 20_000);
        // A mutable list is needed because a later step replaces entry 0; List.of would throw on
        // set.
        List<PowerGridEnergyPort> ports = new ArrayList<>(List.of(new PowerGridEnergyPort(0, host.getBlockPos(), Vec3.atCenterOf(host.getBlockPos()), Direction.NORTH, 1)));
        // A one-element array lets the lambda read a count the test changes later, since lambdas
        // may only capture effectively final locals.
        int[] shared = {1};
        // The test expects two voltage sources from this bridge, for port indexes 0 and 1, while
        // the list holds a port only for index 0.
        PowerGridEnergyBridge bridge = new PowerGridEnergyBridge(host, () -> store, () -> ports, 2, () -> shared[0]);
        IElectricEntity.CircuitBuilder circuit = new IElectricEntity.CircuitBuilder();
        bridge.buildCircuit(circuit);
        assertEquals(2, circuit.elements().size());
        ProvidedVoltageSourceCoupling source = (ProvidedVoltageSourceCoupling) circuit.elements().get(0);
        ProvidedVoltageSourceCoupling unused = (ProvidedVoltageSourceCoupling) circuit.elements().get(1);

        // Voltages and resistances are refreshed by tick, so nothing is read until it has run
        // once.
        bridge.tick();
        // 9000 FE at 1 FE per volt and per watt: 9000 V behind V^2/(2P) = 4500 ohms.
        assertEquals(9000, source.getVoltage(), 1e-9);
        // With V = P = 9000, V^2/(2P) = 81,000,000 / 18,000 = 4500.
        assertEquals(4500, source.getResistance(), 1e-3);
        // Port 1 has no connector: 0 V behind a million ohms.
        assertEquals(0, unused.getVoltage());
        assertEquals(1_000_000, unused.getResistance());
        // Three blocks share the store: each offers a third.
        shared[0] = 3;
        bridge.tick();
        // 9000 FE split over three blocks is 3000 V for this one.
        assertEquals(3000, source.getVoltage(), 1e-9);

        // Wired and solved: 100 V at 5 A is 500 W into the store, capped at 100 V * 1 FE/V.
        bridge.behaviour().getConnections().put(new org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint(host.getBlockPos(), 1), List.of());
        ((IElectricEntity.CircuitBuilder.Terminal) source.getPositive()).voltage = 100;
        source.solved(new Object(), true, 5);
        bridge.tick();
        // 9000 + 100: the 100 V × 1 FE/V cap wins over the 500 W offered.
        assertEquals(9_100, store.stored);
        // Watt-hours are stored FE over 20 × 3600 = 72,000, so 9100 FE reads as about 0.1264.
        assertEquals(9_100 / (20.0 * 3600.0), bridge.wattHours(), 1e-12);
        // The port now belongs to another block: the source goes dark.
        ports.set(0, new PowerGridEnergyPort(0, host.getBlockPos().above(), Vec3.ZERO, Direction.NORTH, 1));
        bridge.tick();
        assertEquals(0, source.getVoltage());
        // Once the port has left the host, no terminal is handed out for index 0.
        assertNull(bridge.terminal(0));
    }

    @Test
    void portsMapConnectorSpaceBothWaysAndRejectBadGeometry() {
        // Centre (10, 5, 10), facing north, half-block scale.
        PowerGridEnergyPort port = new PowerGridEnergyPort(0, BlockPos.ZERO, new Vec3(10, 5, 10), Direction.NORTH, 0.5);
        // A connector point on the z = 0 face lands half a block north of the centre, at z 9.5.
        assertEquals(new Vec3(10, 5, 9.5), port.project(new Vec3(0.5, 0.5, 0.0)));
        Vec3 point = new Vec3(0.2, 0.7, 0.4);
        // The round trip is checked on x and z only.
        Vec3 back = port.unproject(port.project(point));
        assertEquals(point.x, back.x, 1e-12);
        assertEquals(point.z, back.z, 1e-12);
        // A zero scale is refused.
        assertThrows(IllegalArgumentException.class, () -> new PowerGridEnergyPort(0, BlockPos.ZERO, Vec3.ZERO, Direction.UP, 0));
        // A negative port index is refused.
        assertThrows(IllegalArgumentException.class, () -> new PowerGridEnergyPort(-1, BlockPos.ZERO, Vec3.ZERO, Direction.UP, 1));
    }

    @Test
    void fuelRatesAverageTheWindowAndTheScarcestFuelLimits() {
        FuelBurnTracker<String> tracker = new FuelBurnTracker<>(5);
        tracker.sample(0, Map.of("coal", 100.0, "oil", 50.0));
        // Consumption recorded between samples counts even though the oil level rises at the next
        // sample.
        tracker.recordConsumption(Map.of("oil", 4.0));
        // A refill never counts as use; coal 6 used over 20 ticks.
        tracker.sample(20, Map.of("coal", 94.0, "oil", 80.0));
        // Coal falls 100 → 94, so 6 / 20 = 0.3 per tick; oil rises 50 → 80, so only the recorded 4
        // counts: 4 / 20 = 0.2.
        assertEquals(Map.of("coal", 0.3, "oil", 0.2), tracker.rates());
        // The earliest fuel to run out sets the answer: coal 94 / 0.3 ≈ 313 ticks beats oil 80 /
        // 0.2 = 400.
        assertEquals(94 / 0.3, tracker.remainingTicks(Map.of("coal", 94.0, "oil", 80.0), Map.of()), 1e-9);
        // With only oil in the set, coal is ignored and the answer is oil's 400 ticks.
        assertEquals(80 / 0.2, tracker.remainingTicks(Map.of("coal", 94.0, "oil", 80.0), Map.of(), Set.of("oil")), 1e-9);
        // A gap longer than the window drops the history.
        tracker.sample(100, Map.of("coal", 10.0));
        assertEquals(Map.of(), tracker.rates());
        // There is no history, and coal has a zero entry in the second map, so nothing burns and
        // the answer is positive infinity.
        assertEquals(Double.POSITIVE_INFINITY, tracker.remainingTicks(Map.of("coal", 10.0), Map.of("coal", 0.0)));
    }

    @Test
    void bindingsKeepOneFacePerBlockAndSurviveTheirTag() {
        UUID ship = UUID.randomUUID();
        LogisticsBindings bindings = new LogisticsBindings();
        // One endpoint has no sub-level id and no face.
        bindings.assign(LogisticsBindings.Group.FUEL, List.of(new LogisticsBindings.Endpoint(ship, new BlockPos(1, 2, 3), Direction.UP),
            new LogisticsBindings.Endpoint(null, new BlockPos(0, 0, 0), null)));
        // Assigning the same block again with EAST replaces its UP face rather than adding a third
        // endpoint.
        bindings.assign(LogisticsBindings.Group.FUEL, List.of(new LogisticsBindings.Endpoint(ship, new BlockPos(1, 2, 3), Direction.EAST)));
        assertEquals(2, bindings.endpoints(LogisticsBindings.Group.FUEL).size());
        assertTrue(bindings.endpoints(LogisticsBindings.Group.FUEL).contains(new LogisticsBindings.Endpoint(ship, new BlockPos(1, 2, 3), Direction.EAST)));
        // A tag round trip must give back the same endpoint set.
        LogisticsBindings read = LogisticsBindings.fromTag(bindings.toTag());
        assertEquals(bindings.endpoints(LogisticsBindings.Group.FUEL), read.endpoints(LogisticsBindings.Group.FUEL));
        // Filtering on a null sub-level id keeps only the endpoint at the origin.
        assertTrue(read.filtered(endpoint -> endpoint.subLevelId() == null).endpoints(LogisticsBindings.Group.FUEL).size() == 1);
        // An unknown group id gives null rather than an exception.
        assertNull(LogisticsBindings.Group.fromId("gas"));
    }

    @Test
    void headingErrorIsSignedAndStableWhenTurnedAround() {
        // The target's y is ignored: forward +X and target toward -Z give +π/2.
        assertEquals(Math.PI / 2, ScmHeadingControl.yawError(new Vec3(1, 0, 0), new Vec3(0, 5, -3), 0), 1e-9);
        // Toward +Z the sign flips to -π/2.
        assertEquals(-Math.PI / 2, ScmHeadingControl.yawError(new Vec3(1, 0, 0), new Vec3(0, 0, 1), 0), 1e-9);
        // Facing away: keep turning the way the ship already turns.
        assertEquals(-Math.PI, ScmHeadingControl.yawError(new Vec3(1, 0, 0), new Vec3(-1, 0, 0), -0.5), 1e-9);
        // A forward vector pointing straight up has no yaw, so the error is zero.
        assertEquals(0, ScmHeadingControl.yawError(new Vec3(0, 1, 0), new Vec3(1, 0, 0), 0));
    }

    /**
     * A block entity with no circuit of its own, so every element in the builder comes from the
     * bridge.
     */
    private static final class Battery extends SmartBlockEntity implements IElectricEntity {
        Battery(BlockPos pos, BlockState state) {
            super(BATTERY_TYPE, pos, state);
        }

        @Override
        public void buildCircuit(CircuitBuilder builder) {
        }
    }

    /**
     * Holds a plain energy count and accepts every transfer up to capacity.
     */
    private static final class Store implements LongEnergyStorage {
        long stored;
        final long capacity;

        Store(long stored, long capacity) {
            this.stored = stored;
            this.capacity = capacity;
        }

        @Override
        public long receiveEnergy(long amount, boolean simulate) {
            // Clamped to free space, so a full store accepts 0.
            long moved = Math.min(amount, capacity - stored);
            if (!simulate) stored += moved;
            return moved;
        }

        @Override
        public long extractEnergy(long amount, boolean simulate) {
            // Clamped to what is held, so an empty store gives 0.
            long moved = Math.min(amount, stored);
            if (!simulate) stored -= moved;
            return moved;
        }

        @Override
        public long getEnergyStored() {
            return stored;
        }

        @Override
        public long getMaxEnergyStored() {
            return capacity;
        }

        @Override
        public boolean canExtract() {
            return true;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    }
}

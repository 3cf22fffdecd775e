/*
 * A device-connector behaviour that works as the stock bridge until the block it faces is an
 * ElectricalConsumer or an ElectricalStorage. At that point it switches to shared mode and places
 * its own consumer or storage circuit in the grid. While shared, it hides the bridge's proxy, main
 * behaviour, FE handler and buffer. The energy transfer is driven by PowerGridConsumers and
 * PowerGridDeviceConnectors, which call back into settle and configure. Each tick it checks the
 * faced block again and switches modes as needed. The server computes the readings and syncs them
 * to clients, which only show the synced copies.
 */
package com.solraro.gadgetsandgizmos.lib.power.powergrid;

import com.solraro.gadgetsandgizmos.lib.power.ElectricalConsumer;
import com.solraro.gadgetsandgizmos.lib.power.ElectricalStorage;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

import org.patryk3211.powergrid.electricity.base.ElectricBehaviour;
import org.patryk3211.powergrid.electricity.base.IElectricEntity;
import org.patryk3211.powergrid.electricity.deviceconnector.BridgeElectricBehaviour;
import org.patryk3211.powergrid.electricity.deviceconnector.DeviceConnectorBlock;
import org.patryk3211.powergrid.electricity.deviceconnector.DeviceConnectorBlockEntity;
import org.patryk3211.powergrid.electricity.febridge.IFEBridgeHandler;
import org.patryk3211.powergrid.electricity.sim.ElectricWire;
import org.patryk3211.powergrid.utility.Lang;
import org.patryk3211.powergrid.utility.Unit;

public final class PowerGridDeviceConnectorBehaviour extends BridgeElectricBehaviour {
    /**
     * After either activate, exactly one of circuit and consumerCircuit is non-null.
     */
    private PowerGridStorageCircuit circuit;
    private PowerGridConsumerCircuit consumerCircuit;
    private boolean shared;
    /**
     * Energy taken from the bridge's old buffer when shared mode starts, kept in NBT until the
     * host has absorbed it.
     */
    private long legacyEnergy;

    private boolean syncedShared;
    private double syncedWatts;
    private double syncedVolts;
    private double syncedAmps;
    private long syncedStored;

    public PowerGridDeviceConnectorBehaviour(DeviceConnectorBlockEntity host, Supplier<ElectricWire> wire) {
        // The bridge is aimed at the block in front of the connector, which is the same position
        // that host lookups use.
        super(host, host.getBlockPos().relative(host.getBlockState().getValue(DeviceConnectorBlock.FACING)), wire);
        setSyncAppender(new ElectricBehaviour.SyncAppender() {
            public void writeToSync(FriendlyByteBuf buf) {
                ElectricalStorage storage = shared ? PowerGridDeviceConnectors.host(blockEntity) : null;
                buf.writeBoolean(shared);
                buf.writeDouble(watts());
                buf.writeDouble(volts());
                buf.writeDouble(amps());
                // For a storage host the stored value is read from the storage itself. The write
                // order must match readFromSync exactly.
                buf.writeVarLong(storage == null ? storedEnergy() : Math.max(0L, storage.electricalStorage().getEnergyStored()));
            }

            public void readFromSync(FriendlyByteBuf buf) {
                syncedShared = buf.readBoolean();
                syncedWatts = buf.readDouble();
                syncedVolts = buf.readDouble();
                syncedAmps = buf.readDouble();
                syncedStored = buf.readVarLong();
            }
        });
    }

    public boolean shared() {
        return shared;
    }

    public void buildCircuit(IElectricEntity.CircuitBuilder builder) {
        if (consumerCircuit != null) consumerCircuit.build(builder);
        else circuit.build(builder);
    }

    public double watts() {
        // Clients show the synced value. The server prefers the consumer circuit, and returns 0
        // when there is no circuit.
        return client() ? syncedWatts : consumerCircuit != null ? consumerCircuit.watts() : circuit == null ? 0 : circuit.watts();
    }

    public double volts() {
        return client() ? syncedVolts : consumerCircuit != null ? consumerCircuit.volts() : circuit == null ? 0 : circuit.volts();
    }

    public double amps() {
        return client() ? syncedAmps : consumerCircuit != null ? consumerCircuit.amps() : circuit == null ? 0 : circuit.amps();
    }

    public boolean addGoggleTooltip(List<Component> tooltip) {
        // Both flags are checked, because the client learns the mode only through sync.
        if (!shared && !syncedShared) return false;

        double watts = Math.abs(watts());
        double volts = Math.abs(volts());
        double ratio = IFEBridgeHandler.wattToFE();
        // Converts watts to Forge Energy with the bridge ratio, and shows 0 when that ratio is
        // unusable.
        double rate = Double.isFinite(ratio) && ratio > 0 ? watts * ratio : 0;
        long stored = client() ? syncedStored : storedEnergy();

        Lang.translate("gui.device_connector.info_header").forGoggles(tooltip);
        Lang.translate("gui.device_connector.supplying").style(ChatFormatting.GRAY).forGoggles(tooltip);
        Lang.number(rate)
                .add(Component.literal(" "))
                .add(Lang.translate("gui.device_connector.supplying.unit"))
                .style(ChatFormatting.AQUA)
                .add(Lang.translate("gui.device_connector.for")
                        .add(Lang.numberConstant(watts))
                        .add(Component.literal(" "))
                        .add(Unit.POWER.get())
                        .style(ChatFormatting.DARK_GRAY))
                .forGoggles(tooltip, 1);
        Lang.translate("gui.device_connector.buffered").style(ChatFormatting.GRAY).forGoggles(tooltip);
        Lang.number(stored)
                .add(Component.literal(" "))
                .add(Lang.translate("gui.device_connector.buffered.unit"))
                .style(ChatFormatting.AQUA)
                .add(Lang.translate("gui.device_connector.for")
                        .add(Lang.numberConstant(volts))
                        .add(Component.literal(" "))
                        .add(Unit.VOLTAGE.get())
                        .style(ChatFormatting.DARK_GRAY))
                .forGoggles(tooltip, 1);
        return true;
    }

    @Override
    public void initialize() {
        // A consumer host takes precedence over a storage host, and the stock bridge is used only
        // when neither is found.
        ElectricalConsumer consumer = PowerGridConsumers.host(blockEntity);
        if (consumer != null) {
            activate(consumer);
            baseInitialize();
            return;
        }
        ElectricalStorage host = PowerGridDeviceConnectors.host(blockEntity);
        if (host == null) {
            super.initialize();
            return;
        }
        activate(host);
        baseInitialize();
    }

    @Override
    public void tick() {
        ElectricalConsumer consumer = PowerGridConsumers.host(blockEntity);
        if (consumer != null) {
            if (consumerCircuit == null) activate(consumer);
            PowerGridConsumers.synchronize(consumer);
            return;
        }
        ElectricalStorage host = PowerGridDeviceConnectors.host(blockEntity);
        if (host != null) {
            // Reactivating also switches a connector that was in consumer mode over to storage
            // mode.
            if (!shared || consumerCircuit != null) activate(host);
            PowerGridDeviceConnectors.synchronize(host);
            return;
        }
        // Once the host is gone, both circuits are switched off at once. Shared mode is left only
        // when the faced position is loaded, because host lookups also return null for an unloaded
        // neighbour.
        if (shared) {
            if (consumerCircuit != null) consumerCircuit.disable();
            if (circuit != null) circuit.disable();
            BlockPos pos = getPos().relative(blockEntity.getBlockState().getValue(DeviceConnectorBlock.FACING));
            if (!getWorld().isLoaded(pos)) return;
            shared = false;
            consumerCircuit = null;
            // The rebuild happens after consumerCircuit is cleared and shared is turned off.
            rebuildCircuit(false);
        }
        super.tick();
    }

    @Override
    protected boolean isProxy() {
        // The bridge-facing overrides below hide bridge behaviour while shared, so the grid never
        // sees the connector as a proxy or an FE buffer.
        return !shared && super.isProxy();
    }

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
        return shared ? 0 : super.getBufferedAmount();
    }

    @Override
    public void remove() {
        // The storage is synchronized one last time and then invalidated before the connector goes
        // away.
        ElectricalStorage host = PowerGridDeviceConnectors.host(blockEntity);
        if (host != null) {
            PowerGridDeviceConnectors.synchronize(host);
            PowerGridDeviceConnectors.invalidate(host);
        }
        super.remove();
    }

    @Override
    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // A missing tag reads as 0 and negative values are clamped, so legacyEnergy is never
        // negative.
        legacyEnergy = Math.max(0, tag.getLong("GadgetsLegacyEnergy"));
    }

    @Override
    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (legacyEnergy > 0) tag.putLong("GadgetsLegacyEnergy", legacyEnergy);
        else tag.remove("GadgetsLegacyEnergy");
    }

    void settle(ElectricalStorage host, long tick) {
        if (!shared || circuit == null || getWorld().isClientSide) return;
        // The leftover bridge energy is drained before the circuit settles, and only the amount
        // the storage actually accepted is subtracted.
        if (legacyEnergy > 0) legacyEnergy -= host.electricalStorage().receiveEnergy(legacyEnergy, false);
        circuit.settle(host, tick, !getConnections().isEmpty());
    }

    void configure(long stored, long capacity, int connectors, double watts, double volts) {
        if (shared && circuit != null) circuit.configure(stored, capacity, connectors, watts, volts, PowerGridWireLimits.amps(this));
    }

    void settle(ElectricalConsumer host) {
        if (consumerCircuit == null || client()) return;
        // IEnergyStorage takes an int, so large leftovers drain over several ticks.
        if (legacyEnergy > 0) legacyEnergy -= host.electricalInput().receiveEnergy((int) Math.min(Integer.MAX_VALUE, legacyEnergy), false);
        // The source counts as connected only while the connector has wires.
        consumerCircuit.settle(host, getWorld().getGameTime(), !getConnections().isEmpty());
    }

    void configureConsumer(ElectricalConsumer host, double watts) {
        if (consumerCircuit != null) consumerCircuit.configure(host, watts, PowerGridWireLimits.amps(this));
    }

    private boolean client() {
        // A missing world is treated as the server side.
        return getWorld() != null && getWorld().isClientSide;
    }

    private long storedEnergy() {
        ElectricalConsumer consumer = PowerGridConsumers.host(blockEntity);
        if (consumer != null) return consumer.electricalInput().getEnergyStored();
        ElectricalStorage host = PowerGridDeviceConnectors.host(blockEntity);
        return host == null ? 0 : Math.max(0, host.electricalStorage().getEnergyStored());
    }

    private void activate(ElectricalStorage host) {
        consumerCircuit = null;
        // super is called directly, because the override returns null once shared is true.
        IFEBridgeHandler prev = super.getBridgeBehaviour();
        if (prev != null) {
            // The bridge buffer is moved into legacyEnergy and then emptied, so the energy is
            // neither lost nor counted twice.
            legacyEnergy += Math.max(0, prev.getAmount());
            prev.setAmount(0);
        }
        circuit = new PowerGridStorageCircuit();
        shared = true;
        rebuildCircuit(false);
        // The storage coordinator is invalidated and then refreshed only after the new circuit has
        // been built.
        PowerGridDeviceConnectors.invalidate(host);
        PowerGridDeviceConnectors.refresh(host);
    }

    /**
     * Nothing needs notifying here, because PowerGridConsumers scans the neighbouring connectors
     * again on each synchronize.
     */
    private void activate(ElectricalConsumer host) {
        IFEBridgeHandler prev = super.getBridgeBehaviour();
        if (prev != null) {
            legacyEnergy += Math.max(0, prev.getAmount());
            prev.setAmount(0);
        }
        circuit = null;
        consumerCircuit = new PowerGridConsumerCircuit();
        shared = true;
        rebuildCircuit(false);
    }
}

// Stand-in for PowerGrid: a block entity's electric part (its circuit and wire connections), written from this project's calls; not the real API.
package org.patryk3211.powergrid.electricity.base;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;
import org.patryk3211.powergrid.electricity.wire.IWireEndpoint;

public class ElectricBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<ElectricBehaviour> TYPE = new BehaviourType<>("electric");
    protected final Map<BlockWireEndpoint, List<IWireEndpoint>> connections = new LinkedHashMap<>();

    public <T extends SmartBlockEntity & IElectricEntity> ElectricBehaviour(T blockEntity) {
        super(blockEntity);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    /** This block's terminal endpoints that have wires, with the wire ends they lead to. */
    public Map<BlockWireEndpoint, List<IWireEndpoint>> getConnections() {
        return connections;
    }

    /** Removes every wire of this block. */
    public void breakConnections() {
        connections.clear();
    }

    /** Rebuilds the links to the wire entities after the terminals changed (nothing to link here). */
    public void refreshConnectionEntities() {
    }

    /** Extra data a behaviour adds to its block entity's client sync. */
    public interface SyncAppender {
        void writeToSync(net.minecraft.network.FriendlyByteBuf buf);

        void readFromSync(net.minecraft.network.FriendlyByteBuf buf);
    }

    public void setSyncAppender(SyncAppender appender) {
    }

    /** Asks the network to rebuild this block's circuit (the stand-in has no network to tell). */
    public void rebuildCircuit(boolean notify) {
    }

    /** The transmission-line spans attached to this block's terminals (the stand-in places none). */
    public java.util.List<org.patryk3211.powergrid.electricity.sim.special.TransmissionLinePart> wires() {
        return java.util.List.of();
    }
}

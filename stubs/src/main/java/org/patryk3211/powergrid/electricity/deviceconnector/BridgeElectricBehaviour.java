// Stand-in for PowerGrid: a connector's electric behaviour that bridges the circuit to an FE device, written from this project's calls; not the real API.
package org.patryk3211.powergrid.electricity.deviceconnector;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import org.patryk3211.powergrid.electricity.base.ElectricBehaviour;
import org.patryk3211.powergrid.electricity.base.IElectricEntity;
import org.patryk3211.powergrid.electricity.febridge.IFEBridgeHandler;
import org.patryk3211.powergrid.electricity.sim.ElectricWire;

public class BridgeElectricBehaviour extends ElectricBehaviour {
    protected final BlockPos target;
    protected final Supplier<ElectricWire> wire;
    private final Buffer buffer = new Buffer();

    public <T extends SmartBlockEntity & IElectricEntity> BridgeElectricBehaviour(T host, BlockPos target, Supplier<ElectricWire> wire) {
        super(host);
        this.target = target;
        this.wire = wire;
    }

    /** The plain electric behaviour's initialization, without the bridge's. */
    protected void baseInitialize() {
        super.initialize();
    }

    /** Whether the bridge passes another block's electric behaviour through. */
    protected boolean isProxy() {
        return false;
    }

    /** The proxied block's electric behaviour (the stand-in proxies nothing). */
    public Optional<ElectricBehaviour> getMainBehaviour() {
        return Optional.empty();
    }

    /** The FE buffer the bridge exchanges energy through. */
    public IFEBridgeHandler getBridgeBehaviour() {
        return buffer;
    }

    public boolean isFE() {
        return true;
    }

    public long getBufferedAmount() {
        return buffer.getAmount();
    }

    @Override
    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        buffer.setAmount(tag.getInt("Buffer"));
    }

    @Override
    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putInt("Buffer", buffer.getAmount());
    }

    private static final class Buffer implements IFEBridgeHandler {
        private int amount;

        @Override
        public int getAmount() {
            return amount;
        }

        @Override
        public void setAmount(int amount) {
            this.amount = amount;
        }
    }
}

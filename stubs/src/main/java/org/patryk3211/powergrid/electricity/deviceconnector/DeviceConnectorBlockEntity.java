// Stand-in for PowerGrid: the device connector's block entity (an FE bridge to the block it faces), written from this project's calls; not the real API.
package org.patryk3211.powergrid.electricity.deviceconnector;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.patryk3211.powergrid.electricity.base.IElectricEntity;
import org.patryk3211.powergrid.electricity.sim.ElectricWire;

public class DeviceConnectorBlockEntity extends SmartBlockEntity implements IElectricEntity {
    protected ElectricWire converterWire = new ElectricWire(0.01F);

    public DeviceConnectorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Makes the bridge behaviour and attaches it. */
    public void addBehaviours() {
        attachBehaviourLate(makeBridge());
    }

    protected BridgeElectricBehaviour makeBridge() {
        return new BridgeElectricBehaviour(this, getBlockPos().relative(getBlockState().getValue(DeviceConnectorBlock.FACING)), () -> converterWire);
    }

    /** The stock connector has two terminals. */
    @Override
    public void buildCircuit(CircuitBuilder builder) {
        builder.setTerminalCount(2);
    }

    public boolean addToGoggleTooltip(List<Component> tooltip, boolean sneaking) {
        return false;
    }
}

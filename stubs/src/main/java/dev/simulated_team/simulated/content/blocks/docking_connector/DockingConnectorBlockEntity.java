// Stand-in for Simulated: the docking connector block entity (its saved peer and the shared magnet controller), written from this project's calls; not the real API.
package dev.simulated_team.simulated.content.blocks.docking_connector;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import dev.simulated_team.simulated.content.blocks.redstone_magnet.MagnetController;
import dev.simulated_team.simulated.content.blocks.redstone_magnet.SimMagnet;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class DockingConnectorBlockEntity extends SmartBlockEntity implements SimMagnet {
    public static final MagnetController<DockingConnectorBlockEntity> MAGNET_CONTROLLER = new MagnetController<>();

    /** The saved peer connector's position, null when unpaired. */
    public BlockPos otherConnectorPosition;
    /** The sub-level holding the saved peer, null when it stands in the world. */
    public UUID otherConnectorSubLevelId;

    public DockingConnectorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The connector's item slot, fluid tank and battery. */
    public final DockingConnectorSoloInventory inventory = new DockingConnectorSoloInventory();
    public final dev.simulated_team.simulated.multiloader.tanks.SingleTank tank = new dev.simulated_team.simulated.multiloader.tanks.SingleTank(1000);
    public final dev.simulated_team.simulated.multiloader.energy.SingleBattery battery = new dev.simulated_team.simulated.multiloader.energy.SingleBattery(10000, 1000);
    /** The weld to the docked peer, null while undocked. */
    private dev.ryanhcode.sable.api.physics.constraint.FixedConstraintHandle constraintHandle;

    public void tick() {
    }

    public void initialize() {
    }

    protected void read(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries, boolean clientPacket) {
    }

    /** The paired connector, when it is loaded. */
    public DockingConnectorBlockEntity getOtherConnector() {
        return level != null && otherConnectorPosition != null && level.getBlockEntity(otherConnectorPosition) instanceof DockingConnectorBlockEntity other ? other : null;
    }
}

// Stand-in for CC: Tweaked: a monitor block's block entity, written from this project's calls; not the real API.
package dan200.computercraft.shared.peripheral.monitor;

public class MonitorBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    private ServerMonitor serverMonitor;

    public MonitorBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType<?> type, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state) {
        super(type, pos, state);
    }

    /** The monitor's terminal holder if it was made already, else null. */
    public ServerMonitor getCachedServerMonitor() {
        return serverMonitor;
    }
}

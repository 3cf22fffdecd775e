// Stand-in for CC: Tweaked: a computer block's block entity, written from this project's calls; not the real API.
package dan200.computercraft.shared.computer.blocks;

public abstract class AbstractComputerBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    private dan200.computercraft.shared.computer.core.ServerComputer computer;

    protected AbstractComputerBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType<?> type, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state) {
        super(type, pos, state);
    }

    /** The running computer, or null when it is not running. */
    public dan200.computercraft.shared.computer.core.ServerComputer getServerComputer() {
        return computer;
    }
}

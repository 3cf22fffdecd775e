// Stand-in for PowerGrid: a wire end on a block's terminal, written from this project's calls; not the real API.
package org.patryk3211.powergrid.electricity.wire;

import net.minecraft.core.BlockPos;

public class BlockWireEndpoint implements IWireEndpoint {
    private final BlockPos pos;
    private final int terminal;

    public BlockWireEndpoint(BlockPos pos, int terminal) {
        this.pos = pos;
        this.terminal = terminal;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** The electric behaviour of the block the endpoint sits on, or null. */
    public org.patryk3211.powergrid.electricity.base.ElectricBehaviour getElectricBehaviour(net.minecraft.world.level.Level level) {
        return level.getBlockEntity(pos) instanceof com.simibubi.create.foundation.blockEntity.SmartBlockEntity smart
                ? smart.getBehaviour(org.patryk3211.powergrid.electricity.base.ElectricBehaviour.TYPE) : null;
    }

    public int getTerminal() {
        return terminal;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockWireEndpoint end && end.pos.equals(pos) && end.terminal == terminal;
    }

    @Override
    public int hashCode() {
        return pos.hashCode() * 31 + terminal;
    }
}

// Stand-in for Sable: cached block access of a level for collision, written from this project's calls; not the real API.
package dev.ryanhcode.sable.util;

public class LevelAccelerator {
    private final net.minecraft.world.level.Level level;

    public LevelAccelerator(net.minecraft.world.level.Level level) {
        this.level = level;
    }

    public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos) {
        return level.getBlockState(pos);
    }
}

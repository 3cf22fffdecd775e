// Stand-in for Simulated: assembling and disassembling contraptions into sub-levels, written from this project's calls; not the real API.
package dev.simulated_team.simulated.util;

public final class SimAssemblyHelper {
    private SimAssemblyHelper() {
    }

    /** Moves a sub-level's blocks back into the world at the given transform. */
    public static void disassembleSubLevel(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos from,
            net.minecraft.core.BlockPos to, java.util.List<net.minecraft.core.BlockPos> blocks) {
        dev.ryanhcode.sable.api.SubLevelAssemblyHelper.moveBlocks(level,
            new dev.ryanhcode.sable.api.SubLevelAssemblyHelper.AssemblyTransform(from, to, 0,
                net.minecraft.world.level.block.Rotation.NONE, level), blocks);
    }
}

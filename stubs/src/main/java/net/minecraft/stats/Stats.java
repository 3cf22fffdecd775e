// Stand-in for Minecraft: the vanilla statistics the project names, written from this project's calls; not the real API.
package net.minecraft.stats;

import net.minecraft.world.level.block.Block;

public final class Stats {
    public static final StatType<Block> BLOCK_MINED = new StatType<>();

    private Stats() {
    }
}

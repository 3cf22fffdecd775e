// Stand-in for Minecraft: a fence gate, written from this project's calls; not the real API.
package net.minecraft.world.level.block;

public class FenceGateBlock extends Block {
    public FenceGateBlock(Properties properties) {
        super(properties);
    }
}

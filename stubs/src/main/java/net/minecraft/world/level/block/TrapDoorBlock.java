// Stand-in for Minecraft: a trapdoor, written from this project's calls; not the real API.
package net.minecraft.world.level.block;

public class TrapDoorBlock extends Block {
    public TrapDoorBlock(Properties properties) {
        super(properties);
    }
}

// Stand-in for Minecraft: fire, which spreads, written from this project's calls; not the real API.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FireBlock extends BaseFireBlock {
    public FireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}

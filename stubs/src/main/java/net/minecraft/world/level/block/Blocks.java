// Stand-in for Minecraft: the vanilla blocks the project names, written from this project's calls; not the real API.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = new Block(BlockBehaviour.Properties.of().noCollission());
    public static final Block WATER = new Block(BlockBehaviour.Properties.of().mapColor(net.minecraft.world.level.material.MapColor.WATER)
        .noCollission().strength(100.0F).pushReaction(net.minecraft.world.level.material.PushReaction.DESTROY).noLootTable());

    private Blocks() {
    }
}

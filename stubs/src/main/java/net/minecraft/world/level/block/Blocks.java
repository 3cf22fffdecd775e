// Stand-in for Minecraft: the vanilla blocks the project names, written from this project's calls; not the real API.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Holds vanilla blocks built from properties alone; several that Minecraft gives their own block
 * classes are plain blocks here.
 */
public final class Blocks {
    public static final Block AIR = new Block(BlockBehaviour.Properties.of().noCollission());
    public static final Block POWDER_SNOW = new PowderSnowBlock(BlockBehaviour.Properties.of().noCollission());
    /**
     * Water is a plain block here, unlike Minecraft, where it is a liquid block tied to the water
     * fluid.
     */
    public static final Block WATER = new Block(BlockBehaviour.Properties.of().mapColor(net.minecraft.world.level.material.MapColor.WATER)
        .noCollission().strength(100.0F).pushReaction(net.minecraft.world.level.material.PushReaction.DESTROY).noLootTable());

    public static final Block CAULDRON = new Block(BlockBehaviour.Properties.of().strength(2.0F));
    public static final Block GRASS_BLOCK = new Block(BlockBehaviour.Properties.of().mapColor(net.minecraft.world.level.material.MapColor.GRASS).strength(0.6F));
    public static final Block SUGAR_CANE = new Block(BlockBehaviour.Properties.of().noCollission());
    public static final Block WATER_CAULDRON = new LayeredCauldronBlock(BlockBehaviour.Properties.of().strength(2.0F));
    public static final Block LAVA_CAULDRON = new Block(BlockBehaviour.Properties.of().strength(2.0F));

    private Blocks() {
    }

    public static final Block VOID_AIR = new Block(BlockBehaviour.Properties.of().noCollission());
    public static final Block STONE = new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F));
    public static final Block DEEPSLATE = new Block(BlockBehaviour.Properties.of().strength(3.0F, 6.0F));
    public static final Block DIRT = new Block(BlockBehaviour.Properties.of().strength(0.5F));
    public static final Block OAK_PLANKS = new Block(BlockBehaviour.Properties.of().strength(2.0F, 3.0F));

    public static final Block WAXED_COPPER_BLOCK = new Block(BlockBehaviour.Properties.of().strength(3.0F));
    public static final Block WAXED_EXPOSED_COPPER = new Block(BlockBehaviour.Properties.of().strength(3.0F));
    public static final Block WAXED_WEATHERED_COPPER = new Block(BlockBehaviour.Properties.of().strength(3.0F));
    public static final Block WAXED_OXIDIZED_COPPER = new Block(BlockBehaviour.Properties.of().strength(3.0F));
}

// Stand-in for Minecraft: the block tags the game names, written from this project's calls; not the real API.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Declares only six of the game's block tags, while Minecraft's own BlockTags declares many more.
 */
public final class BlockTags {
    public static final TagKey<Block> BEDS = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("beds"));

    public static final TagKey<Block> LEAVES = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("leaves"));

    private BlockTags() {
    }
    public static final TagKey<Block> DOORS = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("doors"));
    public static final TagKey<Block> TRAPDOORS = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("trapdoors"));
    public static final TagKey<Block> FENCE_GATES = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("fence_gates"));
    public static final TagKey<Block> REPLACEABLE_BY_TREES = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("replaceable_by_trees"));
}

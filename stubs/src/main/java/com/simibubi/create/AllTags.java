// Stand-in for Create: its tags, written from this project's calls; not the real API.
package com.simibubi.create;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class AllTags {
    private AllTags() {
    }

    public enum AllBlockTags {
        SEATS;

        public final TagKey<Block> tag = TagKey.create(Registries.BLOCK,
                ResourceLocation.fromNamespaceAndPath("create", name().toLowerCase(java.util.Locale.ROOT)));

        public boolean matches(BlockState state) {
            return state.is(tag);
        }
    }
}

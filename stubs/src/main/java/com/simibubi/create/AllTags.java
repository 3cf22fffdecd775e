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

    public enum AllItemTags {
        BLAZE_BURNER_FUEL_REGULAR, BLAZE_BURNER_FUEL_SPECIAL;

        public final TagKey<net.minecraft.world.item.Item> tag = TagKey.create(Registries.ITEM,
                ResourceLocation.fromNamespaceAndPath("create", name().toLowerCase(java.util.Locale.ROOT)));

        public boolean matches(net.minecraft.world.item.ItemStack stack) {
            return stack.is(tag);
        }
    }
}

/*
 * Decides whether a Sable sub-level holds a block whose state is in the view bearing heads block
 * tag. A single shared presence check is built once from that tag and reused for every call.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import com.solraro.gadgetsandgizmos.lib.discovery.SubLevelBlockEntityPresence;

import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class BearingSubLevels {
    public static final TagKey<Block> HEADS =
            TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "view_bearing_heads"));

    /**
     * The predicate receives block entities and tests each one's current block state against the
     * tag.
     */
    private static final SubLevelBlockEntityPresence HEAD_BLOCKS =
            new SubLevelBlockEntityPresence(be -> be.getBlockState().is(HEADS));

    private BearingSubLevels() {
    }

    public static boolean contains(SubLevel body) {
        return HEAD_BLOCKS.matches(body);
    }
}

/*
 * Lets a block entity supply its own retained hologram renderer.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface HologramRendererProvider {
    RetainedHologramRenderer createHologramRenderer(BlockEntity blockEntity);
}

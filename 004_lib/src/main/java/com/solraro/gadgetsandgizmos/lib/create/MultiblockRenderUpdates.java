/*
 * Forces a client-side block to rebuild its model after a multiblock's shape changes; server-side
 * calls return at once.
 */
package com.solraro.gadgetsandgizmos.lib.create;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;

/// Refreshes block models after multi-block geometry changes.
public final class MultiblockRenderUpdates {
  private MultiblockRenderUpdates() {
  }

  /// Refreshes the client-side model; does nothing on the server.
  public static void refresh(BlockEntity entity) {
    var level = entity.getLevel();
    if (level == null || !level.isClientSide) return;
    entity.requestModelDataUpdate();
    // Passing air as the old state marks the position dirty for re-rendering.
    level.setBlocksDirty(entity.getBlockPos(), Blocks.AIR.defaultBlockState(), entity.getBlockState());
  }
}

/*
 * Placement context for mounting a component into an existing host block, carrying both block
 * states for the placing code.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;

/** Placement context that targets the clicked block itself rather than the adjacent cell. */
public final class MountedComponentPlacement extends BlockPlaceContext {
    private final BlockState host;
    private final BlockState component;

    public MountedComponentPlacement(UseOnContext ctx, BlockState host, BlockState component) {
        super(ctx);
        this.host = host;
        this.component = component;
        // Set after super so that the base context's position checks use the clicked block instead
        // of the neighbouring cell.
        replaceClicked = true;
    }

    public BlockState host() { return host; }

    public BlockState component() { return component; }
}

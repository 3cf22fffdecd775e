// Stand-in for Create: a block a display link writes text to, written from this project's calls; not the real API.
package com.simibubi.create.api.behaviour.display;

import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public abstract class DisplayTarget {
    /** The targets by block (the stand-in's registration of display behaviours). */
    public static final Map<Block, DisplayTarget> BY_BLOCK = new HashMap<>();

    public abstract void acceptText(int line, List<MutableComponent> text, DisplayLinkContext context);

    public abstract DisplayTargetStats provideStats(DisplayLinkContext context);

    /** The display target of the block at the position, or null. */
    public static DisplayTarget get(Level level, BlockPos pos) {
        return BY_BLOCK.get(level.getBlockState(pos).getBlock());
    }
}

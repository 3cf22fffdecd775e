// Stand-in for Create: a display link's source of text lines, written from this project's calls; not the real API.
package com.simibubi.create.api.behaviour.display;

import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;
import java.util.List;
import net.minecraft.network.chat.MutableComponent;

public abstract class DisplaySource {
    public abstract List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats);

    /** Reads the text and hands it to the target, starting at the line. */
    public void transferData(DisplayLinkContext context, DisplayTarget activeTarget, int line) {
        List<MutableComponent> text = provideText(context, activeTarget.provideStats(context));
        activeTarget.acceptText(line, text, context);
    }
}

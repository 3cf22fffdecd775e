/*
 * Counts frames in one shared static counter: beginFrame increments it on each pre-frame call, and
 * current reads it.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import net.neoforged.neoforge.client.event.RenderFrameEvent;

public final class ClientRenderFrame {
    private static long frame;
    private ClientRenderFrame() {}
    public static long current()
    {
        return frame;
    }
    public static void beginFrame(RenderFrameEvent.Pre event)
    {
        ++frame;
    }
}

// Stand-in for Flywheel: a visual with work every frame, written from this project's calls; not the real API.
package dev.engine_room.flywheel.api.visual;

import dev.engine_room.flywheel.api.task.Plan;

public interface DynamicVisual extends Visual {
    Plan<Context> planFrame();

    /** What a frame's work gets. */
    interface Context {
        float partialTick();
    }
}

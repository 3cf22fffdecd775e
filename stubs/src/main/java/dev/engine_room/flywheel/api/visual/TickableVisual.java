// Stand-in for Flywheel: a visual with work every tick, written from this project's calls; not the real API.
package dev.engine_room.flywheel.api.visual;

import dev.engine_room.flywheel.api.task.Plan;

public interface TickableVisual extends Visual {
    Plan<Context> planTick();

    /** What a tick's work gets. */
    interface Context {
    }
}

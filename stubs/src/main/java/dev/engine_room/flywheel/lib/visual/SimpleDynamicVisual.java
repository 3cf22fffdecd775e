// Stand-in for Flywheel: a dynamic visual whose frame work is one beginFrame call, written from this project's calls; not the real API.
package dev.engine_room.flywheel.lib.visual;

import dev.engine_room.flywheel.api.task.Plan;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.lib.task.SimplePlan;

public interface SimpleDynamicVisual extends DynamicVisual {
    void beginFrame(DynamicVisual.Context ctx);

    @Override
    default Plan<DynamicVisual.Context> planFrame() {
        return SimplePlan.of(this::beginFrame);
    }
}

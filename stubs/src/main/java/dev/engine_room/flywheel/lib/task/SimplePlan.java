// Stand-in for Flywheel: a plan that runs its steps in order on the calling thread, written from this project's calls; not the real API.
package dev.engine_room.flywheel.lib.task;

import dev.engine_room.flywheel.api.task.Plan;
import dev.engine_room.flywheel.api.task.TaskExecutor;
import java.util.List;
import java.util.function.Consumer;

public final class SimplePlan<C> implements Plan<C> {
    private final List<Consumer<C>> steps;

    private SimplePlan(List<Consumer<C>> steps) {
        this.steps = steps;
    }

    @SafeVarargs
    public static <C> SimplePlan<C> of(Consumer<C>... steps) {
        return new SimplePlan<>(List.of(steps));
    }

    @Override
    public void execute(TaskExecutor executor, C context) {
        steps.forEach(step -> step.accept(context));
    }
}

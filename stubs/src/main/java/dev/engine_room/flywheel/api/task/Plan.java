// Stand-in for Flywheel: work to run for a context (a frame or a tick), written from this project's calls; not the real API.
package dev.engine_room.flywheel.api.task;

public interface Plan<C> {
    void execute(TaskExecutor executor, C context);
}

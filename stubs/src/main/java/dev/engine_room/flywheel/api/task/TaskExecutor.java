// Stand-in for Flywheel: runs the tasks of visual plans, written from this project's calls; not the real API.
package dev.engine_room.flywheel.api.task;

public interface TaskExecutor {
    int threadCount();

    void execute(Runnable task);
}

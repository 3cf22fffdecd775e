// Stand-in for CC: Tweaked: runs the computers' main-thread tasks, a budget each server tick, written from this project's calls; not the real API.
package dan200.computercraft.core.computer.mainthread;

import java.util.ArrayDeque;
import java.util.Queue;

public class MainThread {
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    /** Queues a task for the next tick. */
    public synchronized void enqueue(Runnable task) {
        tasks.add(task);
    }

    /** Runs the tasks queued so far. */
    public void tick() {
        while (true) {
            Runnable task;
            synchronized (this) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }
}

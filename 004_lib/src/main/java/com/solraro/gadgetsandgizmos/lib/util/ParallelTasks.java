/*
 * Runs independent suppliers, handing all but the first to a small daemon pool and running the
 * rest on the caller, and returns results in input order. The WORKER flag makes nested evaluate
 * calls from pool threads run inline, and a job's failure is rethrown only after every job
 * finishes.
 */
package com.solraro.gadgetsandgizmos.lib.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/** Executes independent snapshot jobs with bounded cooperative parallelism. */
public final class ParallelTasks {
    /**
     * Two cores stay free and at most two workers run: 8 cores give 2, 3 give 1, and 2 or fewer
     * give 0, leaving EXECUTOR null so all work runs on the caller.
     */
    private static final int WORKERS =
        Math.min(2, Math.max(
            0,
            Runtime.getRuntime().availableProcessors()
                - 2));
    private static final ThreadLocal<Boolean> WORKER = ThreadLocal.withInitial(() -> false);
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    /**
     * With core size 0 and a SynchronousQueue a job only goes to an idle or new thread; when both
     * workers are busy execute throws RejectedExecutionException and the job runs inline. Idle
     * threads end after 30 seconds.
     */
    private static final ThreadPoolExecutor EXECUTOR = WORKERS == 0 ? null
        : new ThreadPoolExecutor(
            0,
            WORKERS,
            30L,
            TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            task -> {
                Thread thread = new Thread(task, "gadgetsngizmos-compute-"
                    + NEXT_ID.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });

    private ParallelTasks() {
    }

    public static int parallelism() {
        return WORKERS;
    }

    public static <T> List<T> evaluate(List<? extends Supplier<? extends T>> jobs) {
        return evaluate(jobs, EXECUTOR);
    }

    static <T> List<T> evaluate(
        List<? extends Supplier<? extends T>> jobs,
        Executor executor) {
        // List.copyOf shields against later caller changes and throws on null elements.
        List<? extends Supplier<? extends T>> inputs = List.copyOf(jobs);
        if (inputs.isEmpty()) return List.of();

        List<FutureTask<T>> tasks = new ArrayList<>(inputs.size());
        for (Supplier<? extends T> job : inputs) {
            tasks.add(new FutureTask<>(() -> job.get()));
        }

        // Nested calls from a worker thread run inline to avoid starving the pool.
        boolean parallel = executor != null && !WORKER.get() && tasks.size() > 1;
        for (int i = 1; i < tasks.size(); i++) {
            FutureTask<T> task = tasks.get(i);
            if (parallel) {
                try {
                    executor.execute(() -> {
                        WORKER.set(true);
                        try {
                            task.run();
                        } finally {
                            WORKER.remove();
                        }
                    });
                    continue;
                } catch (RejectedExecutionException ignored) {
                }
            }
            task.run();
        }
        // The first job always runs on the caller after the others are handed off, so the caller
        // works instead of only waiting.
        tasks.getFirst().run();

        List<T> results = new ArrayList<>(tasks.size());
        Throwable failure = null;
        boolean interrupted = false;
        for (FutureTask<T> task : tasks) {
            // An interrupt does not abandon the wait, since a pool job may still run; the flag is
            // restored after all results are in.
            while (true) {
                try {
                    results.add(task.get());
                    break;
                } catch (InterruptedException ignored) {
                    interrupted = true;
                } catch (ExecutionException e) {
                    // Only the first failure in list order is kept.
                    if (failure == null) failure = e.getCause();
                    results.add(null);
                    break;
                }
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
        if (failure instanceof Error error) throw error;
        if (failure instanceof RuntimeException runtimeFailure) throw runtimeFailure;
        if (failure != null) throw new IllegalStateException("Snapshot calculation failed", failure);
        return Collections.unmodifiableList(results);
    }
}

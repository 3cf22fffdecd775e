/*
 * Closes resources away from the calling thread on a shared pool of two daemon threads and returns
 * a future that completes when close returns. A checked failure from close completes the future
 * exceptionally, wrapped in a CompletionException. An interrupted close also restores the worker's
 * interrupt flag.
 */
package com.solraro.gadgetsandgizmos.lib.lifecycle;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AsyncResourceClose {
    private static final ExecutorService WORKER = Executors.newFixedThreadPool(
            2,
            task -> {
                Thread thread = new Thread(task, "Gadgets resource shutdown");
                // Daemon threads keep pending closes from holding the JVM open at exit.
                thread.setDaemon(true);
                return thread;
            }
    );

    private AsyncResourceClose() {
    }

    public static CompletableFuture<Void> submit(AutoCloseable resource) {
        Objects.requireNonNull(resource);
        return CompletableFuture.runAsync(()->{
            try {
                resource.close();
            } catch (InterruptedException failure) {
                Thread.currentThread().interrupt();
                throw new CompletionException(failure);
            } catch (Exception failure) {
                throw new CompletionException(failure);
            }
        }, WORKER);
    }
}

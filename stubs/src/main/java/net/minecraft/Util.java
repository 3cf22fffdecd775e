// Stand-in for Minecraft: shared helpers (time, executors), written from this project's calls; not the real API.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "IO-Worker");
        thread.setDaemon(true);
        return thread;
    });

    private Util() {
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static ExecutorService nonCriticalIoPool() {
        return IO_POOL;
    }

    public static ExecutorService backgroundExecutor() {
        return IO_POOL;
    }
}

/*
 * Measures used space on media storages on a background thread and caches the latest result per
 * server and media id. Callers always get the cached sample at once; each entry has at most one
 * pending measurement, and a new one is queued only after 5 ticks have passed since the last
 * queued request. A single daemon worker with a 128-task queue runs the measurements, and when the
 * queue is full the request is dropped and retried on a later call. files sums distinct media
 * across modules into SSD and minidisk totals.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import com.solraro.gadgetsandgizmos.lib.script.PortableMedia;
import com.solraro.gadgetsandgizmos.lib.script.ScriptDirectoryStorage;
import com.solraro.gadgetsandgizmos.lib.script.ScriptMediaDirectories;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public final class ComputeMediaUsage {
    private static final Map<MinecraftServer, Map<UUID, Entry>> SAMPLES = new WeakHashMap<>();
    /**
     * A full queue makes execute throw RejectedExecutionException, which poll catches; the daemon
     * thread does not keep the JVM alive.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(128), task -> {
        Thread thread = new Thread(task, "Compute media usage");
        thread.setDaemon(true);
        return thread;
    });

    private ComputeMediaUsage() {
    }

    /** Last measured usage; not ready until the first background measurement has completed. */
    public record Sample(long used, boolean ready) {
    }

    public record Totals(long ssd, long disk, boolean ready) {
    }

    @FunctionalInterface
    interface Storage {
        ScriptDirectoryStorage open() throws IOException;
    }

    /**
     * Each media id is counted once, even when it sits in several slots or modules, and ready is
     * true only if every counted sample has completed; disabled modules contribute nothing.
     */
    public static Totals files(MinecraftServer server, Collection<? extends UpgradeModule> modules) {
        long ssd = 0L;
        long disk = 0L;
        boolean ready = true;
        HashSet<UUID> seen = new HashSet<>();
        for (UpgradeModule module : modules) {
            for (IItemHandler items : module.inventories()) {
                for (int slot = 0; slot < items.getSlots(); slot++) {
                    ItemStack stack = items.getStackInSlot(slot);
                    if (!module.enabled() || !(stack.getItem() instanceof ComputeUpgradeItem upgrade)
                            || !upgrade.media() || !upgrade.enabled()) {
                        continue;
                    }
                    UUID id = PortableMedia.id(stack);
                    // For a repeated id, the first occurrence decides which total receives it.
                    if (seen.add(id)) {
                        Sample sample = request(server, id, () -> PortableMedia.open(server, id, upgrade.capacity(),
                                upgrade.kind() == ComputeUpgradeItem.Kind.MINIDISK
                                        ? ScriptMediaDirectories.Kind.MINIDISK
                                        : ScriptMediaDirectories.Kind.SSD));
                        if (upgrade.kind() == ComputeUpgradeItem.Kind.MINIDISK) {
                            disk += sample.used();
                        } else {
                            ssd += sample.used();
                        }
                        ready &= sample.ready();
                    }
                }
            }
        }
        return new Totals(ssd, disk, ready);
    }

    public static Sample internal(MinecraftServer server, UUID id, long capacity) {
        return request(server, id, () -> PortableMedia.open(server, id, capacity, ScriptMediaDirectories.Kind.SSD));
    }

    public static Sample media(MinecraftServer server, UUID id, long capacity, boolean removable) {
        return request(server, id, () -> PortableMedia.open(server, id, capacity,
                removable ? ScriptMediaDirectories.Kind.MINIDISK : ScriptMediaDirectories.Kind.SSD));
    }

    /**
     * The lock guards the maps and the non-volatile entry fields; the worker only writes the
     * volatile sample and pending fields.
     */
    private static synchronized Sample request(MinecraftServer server, UUID id, Storage storage) {
        Map<UUID, Entry> samples = SAMPLES.computeIfAbsent(server, ignored -> new HashMap<>());
        Entry entry = samples.computeIfAbsent(id, ignored -> new Entry());
        return poll(entry, server.getTickCount(), storage, WORKER);
    }

    /**
     * Queued at tick 100, calls on ticks 100 to 104 return the cached sample and tick 105 queues
     * again; a tick earlier than the stored one requeues immediately, and while a measurement is
     * pending the cached sample is always returned.
     */
    static Sample poll(Entry entry, int tick, Storage storage, Executor worker) {
        if (entry.pending || entry.tick != Integer.MIN_VALUE && tick >= entry.tick && tick - entry.tick < 5) {
            return entry.sample;
        }
        entry.pending = true;
        entry.tick = tick;
        try {
            // The storage is opened once and reused; if opening fails, the stored tick still
            // delays the retry by 5 ticks.
            if (entry.storage == null) {
                entry.storage = storage.open();
            }
            worker.execute(() -> {
                try {
                    // A failed measurement keeps the previous sample, so a failure on the first
                    // attempt leaves the entry not ready.
                    entry.sample = new Sample(entry.storage.used(), true);
                } catch (IOException ignored) {
                    // Keep the previous sample.
                } finally {
                    entry.pending = false;
                }
            });
        } catch (IOException | RejectedExecutionException failure) {
            // Clearing pending after a failed open or a rejected task lets a later poll try again.
            entry.pending = false;
        }
        return entry.sample;
    }

    /**
     * storage and tick are touched only under the lock in request, while sample and pending are
     * volatile because the worker thread writes them.
     */
    static final class Entry {
        private ScriptDirectoryStorage storage;
        private volatile Sample sample = new Sample(0L, false);
        private volatile boolean pending;
        private int tick = Integer.MIN_VALUE;
    }
}

/*
 * Keeps skins for up to 128 player UUIDs, starting an asynchronous load on first request and
 * returning the caller's fallback until it completes. skin reads the stored future without
 * blocking and starts a new load when the entry is missing or too old. The clock and loader can be
 * replaced through the package-private constructor.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.solraro.gadgetsandgizmos.lib.profile.PlayerSkinLookup;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.LongSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.PlayerSkin;

/**
 * Bounded client skin presentation cache for profile consumers. Positive entries are retained
 * for ten minutes; negative and transient entries are retryable after one minute.
 */
public final class PlayerSkinCache {
    private static final int MAX_PROFILES = 128;
    private static final long SUCCESS_DURATION = TimeUnit.MINUTES.toNanos(10L);
    private static final long RETRY_DURATION = TimeUnit.MINUTES.toNanos(1L);

    /**
     * Access order makes the first key the least recently used, so trimming removes that one.
     */
    private final Map<UUID, Entry> profiles = new LinkedHashMap<>(16, 0.75F, true);
    private final Function<UUID, CompletableFuture<PlayerSkin>> loader;
    private final LongSupplier clock;

    public PlayerSkinCache() {
        this(PlayerSkinCache::load, System::nanoTime);
    }

    PlayerSkinCache(Function<UUID, CompletableFuture<PlayerSkin>> loader, LongSupplier clock) {
        this.loader = loader;
        this.clock = clock;
    }

    public PlayerSkin skin(UUID id, PlayerSkin fallback) {
        if (id == null) {
            return fallback;
        }
        long now = clock.getAsLong();
        Entry entry = profiles.get(id);
        // A pending, failed or timed-out load counts as not loaded.
        PlayerSkin loaded = entry == null ? null : entry.future().getNow(null);
        // A load that yielded nothing two minutes ago is retried, while a successful one is kept
        // for ten; a refresh replaces the entry, so the fallback shows until the new load
        // finishes.
        if (entry == null || now - entry.started()
                >= (loaded == null ? RETRY_DURATION : SUCCESS_DURATION)) {
            CompletableFuture<PlayerSkin> future;
            try {
                // Skins without a texture URL, errors and loads over 30 seconds all resolve to
                // null instead of failing.
                future = loader.apply(id)
                        .thenApply(skin -> skin == null || skin.textureUrl() == null ? null : skin)
                        .exceptionally(error -> null)
                        .completeOnTimeout(null, 30L, TimeUnit.SECONDS);
            } catch (RuntimeException error) {
                // A loader that throws at once is stored as a finished empty result, retried after
                // a minute.
                future = CompletableFuture.completedFuture(null);
            }
            entry = new Entry(future, now);
            profiles.put(id, entry);
            if (profiles.size() > MAX_PROFILES) {
                profiles.remove(profiles.keySet().iterator().next());
            }
            // A loader that completes synchronously is usable in this same call.
            loaded = future.getNow(null);
        }
        return loaded == null ? fallback : loaded;
    }

    public void clear() {
        profiles.clear();
    }

    private static CompletableFuture<PlayerSkin> load(UUID id) {
        return PlayerSkinLookup.lookupUuid(id)
                .thenCompose(result -> {
                    if (!result.found() || result.profile() == null) {
                        return CompletableFuture.completedFuture(null);
                    }
                    Minecraft minecraft = Minecraft.getInstance();
                    // The skin manager is called through the client's executor, and the future it
                    // returns is flattened into the result.
                    return minecraft.submit(() -> minecraft.getSkinManager().getOrLoad(result.profile()))
                            .thenCompose(future -> future);
                });
    }

    private record Entry(CompletableFuture<PlayerSkin> future, long started) {}
}

/*
 * Resolves player names and ids into textured game profiles through the host's profile lookup (the
 * one player heads use). Lookups are asynchronous and shared: callers that poll every tick get the
 * same future until it completes. A found profile is kept for ten minutes; a miss or a failure may
 * be retried after one.
 */
package com.solraro.gadgetsandgizmos.lib.profile;

import com.mojang.authlib.GameProfile;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.minecraft.world.level.block.entity.SkullBlockEntity;

public final class PlayerSkinLookup {
    private static final Pattern PLAYER_NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
    private static final long FOUND_DURATION = TimeUnit.MINUTES.toNanos(10L);
    private static final long RETRY_DURATION = TimeUnit.MINUTES.toNanos(1L);
    private static final Map<Object, Entry> LOOKUPS = new ConcurrentHashMap<>();

    private PlayerSkinLookup() {
    }

    public enum Status {
        /** A profile with skin textures. */
        FOUND,
        /** No such player (or not a valid player name). */
        PLAYER_DOES_NOT_EXIST,
        /** The player exists but the profile carries no textures. */
        NO_SKIN,
        /** The lookup failed; it may work later. */
        UNAVAILABLE
    }

    /** The outcome of a lookup: the status, the player's name as asked or as found, and the profile when there is one. */
    public record LookupResult(Status status, String playerName, GameProfile profile) {
        public boolean found() {
            return status == Status.FOUND && profile != null;
        }
    }

    private record Entry(CompletableFuture<LookupResult> future, long started) {}

    /** Trims the name; null becomes the empty string. */
    public static String normalizePlayerName(String name) {
        return name == null ? "" : name.strip();
    }

    public static boolean isValidPlayerName(String name) {
        return name != null && PLAYER_NAME.matcher(name).matches();
    }

    /** Classifies a profile already at hand: null means no player, no "textures" property means no skin. */
    public static LookupResult fromProfile(GameProfile profile) {
        if (profile == null) {
            return new LookupResult(Status.PLAYER_DOES_NOT_EXIST, "", null);
        }
        String name = profile.getName() == null ? "" : profile.getName();
        return profile.getProperties().containsKey("textures")
            ? new LookupResult(Status.FOUND, name, profile)
            : new LookupResult(Status.NO_SKIN, name, profile);
    }

    /** Looks a player up by name (case-insensitive); invalid names complete at once as not existing. */
    public static CompletableFuture<LookupResult> lookup(String name) {
        String normalized = normalizePlayerName(name);
        if (!isValidPlayerName(normalized)) {
            return CompletableFuture.completedFuture(new LookupResult(Status.PLAYER_DOES_NOT_EXIST, normalized, null));
        }
        return cached(normalized.toLowerCase(Locale.ROOT), normalized, () -> SkullBlockEntity.fetchGameProfile(normalized));
    }

    public static CompletableFuture<LookupResult> lookupUuid(UUID id) {
        if (id == null) {
            return CompletableFuture.completedFuture(new LookupResult(Status.PLAYER_DOES_NOT_EXIST, "", null));
        }
        return cached(id, "", () -> SkullBlockEntity.fetchGameProfile(id));
    }

    /** Forgets every cached lookup. */
    public static void clear() {
        LOOKUPS.clear();
    }

    private static CompletableFuture<LookupResult> cached(Object key, String askedName,
                                                          Supplier<CompletableFuture<Optional<GameProfile>>> fetch) {
        long now = System.nanoTime();
        Entry entry = LOOKUPS.compute(key, (ignored, old) -> {
            if (old != null) {
                LookupResult done = old.future().getNow(null);
                long age = now - old.started();
                if (done == null || age < (done.found() ? FOUND_DURATION : RETRY_DURATION)) {
                    return old;
                }
            }
            return new Entry(start(askedName, fetch), now);
        });
        return entry.future();
    }

    private static CompletableFuture<LookupResult> start(String askedName, Supplier<CompletableFuture<Optional<GameProfile>>> fetch) {
        CompletableFuture<Optional<GameProfile>> future;
        try {
            future = fetch.get();
        } catch (RuntimeException error) {
            return CompletableFuture.completedFuture(new LookupResult(Status.UNAVAILABLE, askedName, null));
        }
        return future.handle((profile, error) -> {
            if (error != null) {
                return new LookupResult(Status.UNAVAILABLE, askedName, null);
            }
            if (profile == null || profile.isEmpty()) {
                return new LookupResult(Status.PLAYER_DOES_NOT_EXIST, askedName, null);
            }
            return fromProfile(profile.get());
        });
    }
}

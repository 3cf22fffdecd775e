/*
 * Holds, on the server, the set of key names each player is currently holding. update stores a
 * copy stamped with the player's tick count. snapshot returns it only while capture is still
 * enabled and the stamp is at most 30 ticks old; otherwise it discards the entry. Capture is
 * enabled for a living non-spectator when any registered predicate accepts the player.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;

/** Server snapshot of named held keys for players whose key capture is enabled. */
public final class PlayerHeldKeys {
    private static final List<Predicate<Player>> CAPTURE = new CopyOnWriteArrayList<>();
    /**
     * Weak keys let entries disappear along with their player objects.
     */
    private static final Map<Player, Sample> SAMPLES = new WeakHashMap<>();

    private PlayerHeldKeys() {}

    public static void register(Predicate<Player> enabled) {
        CAPTURE.add(Objects.requireNonNull(enabled));
    }
    public static boolean enabled(Player player) {
        return player != null && player.isAlive() && !player.isSpectator() && CAPTURE.stream().anyMatch(test -> test.test(player));
    }

    public static void update(Player player, Set<String> keys) {
        if (player.level().isClientSide) throw new IllegalArgumentException("Held keys belong to the server");
        // An empty set or a disabled player clears the entry instead of storing it, so snapshot
        // then returns an empty set.
        if (!enabled(player) || keys.isEmpty()) { SAMPLES.remove(player); return; }
        SAMPLES.put(player, new Sample(Set.copyOf(keys), player.tickCount));
    }

    public static Set<String> snapshot(Player player) {
        Sample sample = SAMPLES.get(player);
        if (sample == null) return Set.of();
        // A sample stamped at tick 100 is still returned at tick 130 but dropped at 131. A tick
        // count below the stamp also drops it.
        if (!enabled(player) || player.tickCount < sample.tick() || player.tickCount - sample.tick() > 30) {
            SAMPLES.remove(player);
            return Set.of();
        }
        return sample.keys();
    }

    public static Map<String, KeyState> namedSnapshot(Player player) { return describe(snapshot(player)); }

    /** Short key id to name map, sorted by key. */
    public static Map<String, KeyState> describe(Set<String> keys) {
        Map<String, KeyState> values = new LinkedHashMap<>();
        // Keys are sorted by full id but stored under their short id, so if two keys share a short
        // id the later one in sorted order wins. Every entry is marked pressed.
        keys.stream().sorted().forEach(key -> values.put(KeyboardKeyNames.shortId(key), new KeyState(true, KeyboardKeyNames.plainName(key))));
        return Collections.unmodifiableMap(values);
    }

    public record KeyState(boolean pressed, String name) {}
    private record Sample(Set<String> keys, int tick) {}
}

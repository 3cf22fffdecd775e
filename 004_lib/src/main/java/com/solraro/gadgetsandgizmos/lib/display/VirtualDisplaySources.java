/*
 * Keeps three maps per running server, each keyed by display UUID: frame sources, optional input
 * handlers and player access predicates. register fills them and returns a close handle that
 * removes the entries again. reference builds the tag a display stores to point at a UUID, and
 * frame and input resolve such a tag back to the registered callbacks. All map access holds the
 * class monitor, but callbacks run after it is released. A server's entries are dropped when it
 * stops, and the weak keys let maps for an unreferenced server be collected.
 */
package com.solraro.gadgetsandgizmos.lib.display;

import com.solraro.gadgetsandgizmos.lib.script.ScriptInput;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Per-server registry of in-memory display frame sources, input handlers and access checks. */
public final class VirtualDisplaySources {
    public static final String TARGET = "VirtualDisplaySource";
    private static final Map<MinecraftServer, Map<UUID, Source>> SOURCES = new WeakHashMap<>();
    private static final Map<MinecraftServer, Map<UUID, Input>> INPUTS = new WeakHashMap<>();
    private static final Map<MinecraftServer, Map<UUID, Predicate<ServerPlayer>>> ACCESS = new WeakHashMap<>();

    static {
        // Registered once, on first class initialization, so every server stop clears that
        // server's entries.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> clear(event.getServer()));
    }

    private VirtualDisplaySources() {}

    /** Produces a frame for the requested rendered dimensions. */
    @FunctionalInterface
    public interface Source { CompoundTag frame(int width, int height); }

    /** Handles input forwarded to a display source. */
    @FunctionalInterface
    public interface Input { boolean accept(ServerPlayer player, ScriptInput event); }

    public static synchronized AutoCloseable register(MinecraftServer server, UUID id, Source source) {
        return register(server, id, source, null);
    }

    public static synchronized AutoCloseable register(MinecraftServer server, UUID id, Source source, Input input) {
        // The default predicate lets every player view the source.
        return register(server, id, source, input, player -> true);
    }

    /** Registers one source; throws if the UUID is already registered. Closing the handle unregisters it. */
    public static synchronized AutoCloseable register(MinecraftServer server, UUID id,
            Source source, Input input, Predicate<ServerPlayer> access) {
        var sources = SOURCES.computeIfAbsent(server, ignored -> new HashMap<>());
        // The duplicate check runs before the other maps are touched, so a rejected registration
        // leaves the existing input and access entries intact.
        if (sources.putIfAbsent(id, source) != null)
            throw new IllegalArgumentException("Display source UUID already registered");
        if (input != null) INPUTS.computeIfAbsent(server, ignored -> new HashMap<>()).put(id, input);
        // A null access predicate is stored as is. The player-checked frame then returns an empty
        // tag for everyone.
        ACCESS.computeIfAbsent(server, ignored -> new HashMap<>()).put(id, access);
        return () -> {
            synchronized (VirtualDisplaySources.class) {
                var current = SOURCES.get(server);
                // Removing by both id and source instance means a stale handle cannot remove a
                // newer source registered under the same UUID after clear. Closing twice does
                // nothing.
                if (current != null && current.remove(id, source)) {
                    // Empty inner maps are dropped, so an idle server leaves no entries behind.
                    if (current.isEmpty()) SOURCES.remove(server);
                    var inputs = INPUTS.get(server);
                    if (inputs != null) { inputs.remove(id); if (inputs.isEmpty()) INPUTS.remove(server); }
                    var permissions = ACCESS.get(server);
                    if (permissions != null) { permissions.remove(id); if (permissions.isEmpty()) ACCESS.remove(server); }
                }
            }
        };
    }

    public static CompoundTag reference(UUID id) {
        CompoundTag target = new CompoundTag();
        target.putUUID(TARGET, id);
        return target;
    }

    public static boolean isReference(CompoundTag target) {
        return target != null && target.hasUUID(TARGET);
    }

    public static CompoundTag frame(MinecraftServer server, CompoundTag target, int width, int height) {
        Source source;
        synchronized (VirtualDisplaySources.class) {
            var sources = SOURCES.get(server);
            // Only the lookup holds the lock. The source's frame call runs outside it, so a slow
            // source does not hold up other threads using this registry.
            source = sources == null || !isReference(target) ? null : sources.get(target.getUUID(TARGET));
        }
        CompoundTag frame = source == null ? null : source.frame(width, height);
        // A null frame becomes an empty tag. A returned frame is copied, so later changes made by
        // the source do not alter what the caller received.
        return frame == null ? new CompoundTag() : frame.copy();
    }

    /** Returns an empty frame for missing, unauthorized, or inactive references. */
    public static CompoundTag frame(MinecraftServer server, CompoundTag target, int width, int height, ServerPlayer player) {
        Predicate<ServerPlayer> access;
        synchronized (VirtualDisplaySources.class) {
            var permissions = ACCESS.get(server);
            access = permissions == null || !isReference(target) ? null : permissions.get(target.getUUID(TARGET));
        }
        // The access check and the source lookup take the lock separately, so a source removed in
        // between still yields an empty tag. The overload without a player skips this check
        // entirely.
        return access == null || !access.test(player) ? new CompoundTag() : frame(server, target, width, height);
    }

    public static boolean input(MinecraftServer server, CompoundTag target, ServerPlayer player, ScriptInput event) {
        Input input;
        synchronized (VirtualDisplaySources.class) {
            var inputs = INPUTS.get(server);
            input = inputs == null || !isReference(target) ? null : inputs.get(target.getUUID(TARGET));
        }
        // Returns false when no handler is registered; otherwise returns whatever the handler
        // reports.
        return input != null && input.accept(player, event);
    }

    public static synchronized void clear(MinecraftServer server) {
        SOURCES.remove(server);
        INPUTS.remove(server);
        ACCESS.remove(server);
    }
}

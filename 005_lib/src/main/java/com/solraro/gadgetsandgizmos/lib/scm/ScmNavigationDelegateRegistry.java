/*
 * Routes navigation requests for a host block entity to registered delegates and remembers which
 * delegate claimed each host. Delegates are polled in registration order. The first one not
 * answering UNSUPPORTED becomes the host's owner until it declines or release is called. Every
 * method synchronizes on the class, so the two maps change together.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class ScmNavigationDelegateRegistry {
    private static final Map<ResourceLocation, Delegate> ENTRIES = new LinkedHashMap<>();
    /**
     * Weak keys let an owner entry disappear once its block entity is no longer referenced
     * elsewhere, even if release is never called.
     */
    private static final Map<BlockEntity, Delegate> OWNERS = new WeakHashMap<>();

    private ScmNavigationDelegateRegistry() {}

    public static synchronized void register(ResourceLocation id, Delegate delegate) {
        // A repeated id throws, and a null id or delegate fails before anything is stored.
        if (ENTRIES.putIfAbsent(Objects.requireNonNull(id), Objects.requireNonNull(delegate)) != null) {
            throw new IllegalStateException("Duplicate navigation delegate: " + id);
        }
    }

    public static synchronized State navigate(Request request) {
        if (request == null || request.host() == null) return State.UNSUPPORTED;
        // The current owner is asked first. If it now answers UNSUPPORTED, it is released and
        // dropped before the others are tried.
        Delegate owner = OWNERS.get(request.host());
        if (owner != null) {
            State res = owner.navigate(request);
            if (res != State.UNSUPPORTED) return res;
            owner.release(request.host());
            OWNERS.remove(request.host());
        }
        // Iterating a copy means a delegate that calls register from inside navigate cannot
        // disturb this loop.
        for (Delegate delegate : List.copyOf(ENTRIES.values())) {
            // The owner that just declined is not asked a second time.
            if (delegate == owner) continue;
            State res = delegate.navigate(request);
            if (res == State.UNSUPPORTED) continue;
            OWNERS.put(request.host(), delegate);
            return res;
        }
        return State.UNSUPPORTED;
    }

    public static synchronized void release(BlockEntity host) {
        if (host == null) return;
        Delegate owner = OWNERS.remove(host);
        if (owner != null) owner.release(host);
    }

    public static synchronized boolean isDelegated(BlockEntity host) {
        return host != null && OWNERS.containsKey(host);
    }

    public enum State { UNSUPPORTED, ACTIVE, STEERING, ARRIVED }

    public record Request(BlockEntity host, ServerLevel level, Collection<UUID> bodyIds,
            Vec3 target, double maxSpeed, double tolerance) {
        public Request {
            // The id list is detached from the caller's collection and made immutable, and null
            // becomes an empty list.
            bodyIds = bodyIds == null ? List.of() : List.copyOf(bodyIds);
        }
    }

    public interface Delegate {
        State navigate(Request request);
        void release(BlockEntity host);
    }
}

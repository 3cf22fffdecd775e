/*
 * Keeps one session per server player that redirects interaction to a block seen through a remote
 * view source. It also answers where that player's eye, look direction and reach are. begin
 * snapshots the lens, block, block entity, hit point and body anchor with an expiry 200 ticks
 * ahead, and keepAlive only pushes that expiry forward. session revalidates every snapshot on each
 * read and drops the session at the first mismatch; the server tick runs it for every player, so
 * stale sessions are purged even when nobody asks. On the client, cursor and perspective defer to
 * the provider set by registerClient, while a thread-local scope marks code that withPerspective
 * runs for a player.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;
import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/** Single server-authoritative target and transform for redirected player actions. */
@OptionalSubscriber(modid = "gadgetsngizmos")
public final class ViewInteractionContext {
    /**
     * Holds at most one session per player UUID, and begin overwrites any earlier one.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private static final ThreadLocal<Scoped> SCOPE = new ThreadLocal<>();
    /**
     * The default yields no cursor, so client-side lookups see none until registerClient installs
     * a provider.
     */
    private static Function<Player, Cursor> client = player -> null;

    private ViewInteractionContext() {}

    public record Cursor(ViewReference source, ViewInteractionTargets.Target target,
                         ViewPose pose, double range) {}

    private record Scoped(Player player, Cursor cursor) {}

    private record Session(ServerPlayer player, Cursor cursor, Object lens, Object block,
                           BlockEntity entity, Vec3 hitPoint, ViewBodyAnchor origin, long expires) {}

    /** Registers the client-side cursor provider. */
    public static void registerClient(Function<Player, Cursor> provider) {
        client = Objects.requireNonNull(provider);
    }

    /**
     * The block entity may be null when the target has none, and session then skips its identity
     * check. At game time 1000 the session expires after tick 1200.
     */
    static void begin(ServerPlayer player, Cursor cursor) {
        BlockPos p = cursor.target.reference().blockPos();
        SESSIONS.put(player.getUUID(), new Session(player, cursor,
                cursor.source.resolve(player.level()), player.level().getBlockState(p).getBlock(),
                player.level().getBlockEntity(p), cursor.target.localHit(player.level()).getLocation(),
                new ViewBodyAnchor(player), player.level().getGameTime() + 200L));
    }
    /**
     * Rebuilds the record with every snapshot unchanged and only a new expiry. If session finds
     * the session invalid, it has already removed it, and nothing is renewed.
     */
    public static void keepAlive(ServerPlayer player) {
        Session old = session(player);
        if (old != null) SESSIONS.put(player.getUUID(), new Session(player, old.cursor,
                old.lens, old.block, old.entity, old.hitPoint, old.origin, player.level().getGameTime() + 200L));
    }
    public static void end(ServerPlayer player) { SESSIONS.remove(player.getUUID()); }

    /**
     * Pose and range are read from the lens at call time, so a moving source moves the eye. The
     * target stays the one fixed by begin.
     */
    @Nullable public static Cursor cursor(Player player) {
        if (player == null) return null;
        if (player.level().isClientSide) return client.apply(player);
        if (!(player instanceof ServerPlayer server)) return null;
        Session s = session(server); if (s == null) return null;
        var lens = (RaycastViewSource) s.lens;
        return new Cursor(s.cursor.source, s.cursor.target, lens.viewPose(0), lens.interactionRange());
    }
    /**
     * Reference equality on the player means a scope set for one player instance never leaks to
     * another on the same thread.
     */
    @Nullable public static Cursor perspective(Player player) {
        if (player.level().isClientSide) return client.apply(player);
        Scoped s = SCOPE.get(); return s != null && s.player == player ? s.cursor : null;
    }

    static <T> T withPerspective(Player player, Cursor cursor, Supplier<T> action) {
        Scoped prev = SCOPE.get(); SCOPE.set(new Scoped(player, cursor));
        // Restoring the previous scope in finally keeps nested calls and exceptions from clearing
        // an outer scope.
        try { return action.get(); } finally { if (prev == null) SCOPE.remove(); else SCOPE.set(prev); }
    }

    public static boolean canUse(Player player, BlockPos pos) {
        Cursor c = cursor(player); return c != null && c.target.reference().blockPos().equals(pos);
    }
    public static boolean canUse(Player player, BlockEntity entity) {
        Cursor c = cursor(player); return c != null && c.target.reference().equals(ViewReference.of(entity));
    }
    /**
     * Without a cursor these fall back to the player's own eye position, look vector at partial
     * tick 1, and block reach.
     */
    public static Vec3 eye(Player p) { Cursor c = cursor(p); return c == null ? p.getEyePosition() : c.pose.position(); }
    public static Vec3 direction(Player p) { Cursor c = cursor(p); return c == null ? p.getViewVector(1) : c.pose.forward(); }
    public static double range(Player p) { Cursor c = cursor(p); return c == null ? p.blockInteractionRange() : c.range; }

    /**
     * Re-traces live from the cursor's source instead of returning the stored target, using
     * partial tick 1 on the client and 0 on the server. Server results are dropped unless
     * targetAccess allows them.
     */
    @Nullable public static ViewInteractionTargets.Target pick(Player player) {
        Cursor c = cursor(player); if (c == null) return null;
        Object lens = c.source.resolve(player.level());
        if (!(lens instanceof RaycastViewSource src)) return null;
        var target = ViewInteractionTargets.pick(player.level(), src, c.source,
                player.level().isClientSide ? 1 : 0, player.getUUID());
        return target == null || !(player instanceof ServerPlayer runtime)
                || ViewBlockInteractions.targetAccess(runtime, target.reference().subLevelId(), target.reference().blockPos())
                ? target : null;
    }

    @Nullable private static Session session(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID()); if (s == null) return null;
        ViewReference r = s.cursor.target.reference();
        // Distances are squared. The body may drift 8 blocks from where begin anchored it, and
        // with an interaction range of 5 the hit point may lie 7 blocks from the lens.
        boolean valid = player.isAlive() && !player.hasDisconnected()
                && player.level().getGameTime() <= s.expires
                && player.position().distanceToSqr(s.origin.position()) <= 64.0
                && ViewBlockInteractions.sourceAccess(player, s.cursor.source)
                && s.cursor.source.resolve(player.level()) == s.lens
                && player.level().isLoaded(r.blockPos())
                && player.level().getBlockState(r.blockPos()).is((Block) s.block)
                && (s.entity == null || player.level().getBlockEntity(r.blockPos()) == s.entity)
                && ViewBlockInteractions.targetAccess(player, r.subLevelId(), r.blockPos())
                && ViewControlSessions.available(s.cursor.source, player.getUUID())
                && ((RaycastViewSource) s.lens).viewPose(0)
                .position().distanceToSqr(WorldSpaces.toWorldPosition(player.level(), r.blockPos(), s.hitPoint))
                <= Math.pow(((RaycastViewSource) s.lens).interactionRange() + 2, 2)
                && (!RemoteViewSessions.isViewing((ViewSource) s.lens) || s.cursor.source.equals(RemoteViewSessions.source(player)));
        if (valid) return s;
        SESSIONS.remove(player.getUUID()); return null;
    }

    @SubscribeEvent public static void tick(ServerTickEvent.Post tick) {
        // Iterates over a copy because session removes entries from SESSIONS, which would break
        // iteration over the live values view.
        for (Session s : List.copyOf(SESSIONS.values())) session(s.player);
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        SESSIONS.remove(event.getEntity().getUUID());
    }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { SESSIONS.clear(); }
}

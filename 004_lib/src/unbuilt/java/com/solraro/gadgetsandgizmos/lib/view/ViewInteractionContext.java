/*
 * Holds each player's interaction cursor, made of the source, target, pose and range, so block and
 * item code can ask where the player is looking from and which block they may use. Server sessions
 * come from begin and last 200 game ticks. keepAlive pushes that limit forward, and each lookup
 * and server tick revalidates the session, dropping it on the first failed condition. Client-side
 * lookups go to a provider set by registerClient. withPerspective exposes a cursor to perspective
 * only while one action runs on the current thread.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;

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
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "gadgetsngizmos")
public final class ViewInteractionContext {
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Cursor active on this thread only inside withPerspective; nested scopes restore the outer
     * one when they exit.
     */
    private static final ThreadLocal<Scoped> SCOPE = new ThreadLocal<>();
    /**
     * Until a provider is registered, client-side lookups yield no cursor.
     */
    private static Function<Player, Cursor> client = player -> null;

    private ViewInteractionContext() {}

    public static void registerClient(final Function<Player, Cursor> provider) {
        client = Objects.requireNonNull(provider);
    }

    /**
     * Snapshots the resolved lens, block, block entity and player anchor. Example: begin at tick
     * 1000 gives expires 1200, and the session stays valid through tick 1200, since the check is
     * <=.
     */
    static void begin(final ServerPlayer player, final Cursor cursor) {
        final BlockPos pos = cursor.target.reference().blockPos();
        SESSIONS.put(player.getUUID(), new Session(
                player,
                cursor,
                cursor.source.resolve(player.level()),
                player.level().getBlockState(pos).getBlock(),
                player.level().getBlockEntity(pos),
                new ViewBodyAnchor(player),
                player.level().getGameTime() + 200));
    }

    /**
     * Only a session that still validates is extended; its original snapshots are kept and only
     * the expiry moves to now plus 200.
     */
    public static void keepAlive(final ServerPlayer player) {
        final Session session = session(player);
        if (session == null) return;
        SESSIONS.put(player.getUUID(), new Session(
                player,
                session.cursor,
                session.lens,
                session.block,
                session.entity,
                session.origin,
                player.level().getGameTime() + 200));
    }

    public static void end(final ServerPlayer player) {
        SESSIONS.remove(player.getUUID());
    }

    public static @Nullable Cursor cursor(final Player player) {
        if (player == null) return null;
        if (player.level().isClientSide) return client.apply(player);
        if (player instanceof ServerPlayer server) {
            final Session session = session(server);
            if (session == null) return null;
            final RaycastViewSource source = (RaycastViewSource) session.lens;
            // Pose and range are read from the live lens, not from the stored cursor, so they
            // follow the camera as it moves.
            return new Cursor(
                    session.cursor.source,
                    session.cursor.target,
                    source.viewPose(0.0F),
                    source.interactionRange());
        }
        return null;
    }

    public static @Nullable Cursor perspective(final Player player) {
        if (player.level().isClientSide) return client.apply(player);
        final Scoped scoped = SCOPE.get();
        // The scope applies only when the same player object is asked.
        return scoped != null && scoped.player == player ? scoped.cursor : null;
    }

    static <T> T withPerspective(
            final Player player,
            final Cursor cursor,
            final Supplier<T> action) {
        final Scoped prev = SCOPE.get();
        SCOPE.set(new Scoped(player, cursor));
        try {
            return action.get();
        } finally {
            // The previous scope is restored, or the thread-local is cleared when there was none.
            if (prev == null) SCOPE.remove();
            else SCOPE.set(prev);
        }
    }

    public static boolean canUse(final Player player, final BlockPos pos) {
        final Cursor cursor = cursor(player);
        // Compares only the block position, not the sub-level; the overload below compares the
        // full reference.
        return cursor != null && cursor.target.reference().blockPos().equals(pos);
    }

    public static boolean canUse(final Player player, final BlockEntity entity) {
        final Cursor cursor = cursor(player);
        return cursor != null && cursor.target.reference().equals(ViewReference.of(entity));
    }

    public static Vec3 eye(final Player player) {
        final Cursor cursor = cursor(player);
        // With no cursor, this and the next two methods fall back to the player's own eye, look
        // vector and reach.
        return cursor == null ? player.getEyePosition() : cursor.pose.position();
    }

    public static Vec3 direction(final Player player) {
        final Cursor cursor = cursor(player);
        return cursor == null ? player.getViewVector(1.0F) : cursor.pose.forward();
    }

    public static double range(final Player player) {
        final Cursor cursor = cursor(player);
        return cursor == null ? player.blockInteractionRange() : cursor.range;
    }

    public static @Nullable ViewInteractionTargets.Target pick(final Player player) {
        final Cursor cursor = cursor(player);
        if (cursor == null || !(cursor.source.resolve(player.level()) instanceof RaycastViewSource source)) {
            return null;
        }
        // Partial tick 1.0 on the client, 0.0 on the server.
        final ViewInteractionTargets.Target target = ViewInteractionTargets.pick(player.level(), source,
                cursor.source, player.level().isClientSide ? 1.0F : 0.0F, player.getUUID());
        // On the server, a freshly picked target must also pass the access check.
        if (target != null && player instanceof ServerPlayer server
                && !ViewBlockInteractions.targetAccess(server,
                target.reference().subLevelId(), target.reference().blockPos())) {
            return null;
        }
        return target;
    }

    private static @Nullable Session session(final ServerPlayer player) {
        final Session session = SESSIONS.get(player.getUUID());
        if (session == null) return null;
        final ViewReference target = session.cursor.target.reference();
        // Besides the expiry, the player must be within 8 blocks (64 squared) of the anchor. The
        // source must still resolve to the same lens, and the target's block and block entity must
        // be unchanged. No other player may control the source, and the camera must be within
        // interactionRange + 2 of the target's center. Example: a range of 5 allows a squared
        // distance of up to 49.
        final boolean valid = player.isAlive()
                && !player.hasDisconnected()
                && player.level().getGameTime() <= session.expires
                && player.position().distanceToSqr(session.origin.position()) <= 64.0
                && ViewBlockInteractions.sourceAccess(player, session.cursor.source)
                && session.cursor.source.resolve(player.level()) == session.lens
                && player.level().isLoaded(target.blockPos())
                && player.level().getBlockState(target.blockPos()).is((Block) session.block)
                && (session.entity == null || player.level().getBlockEntity(target.blockPos()) == session.entity)
                && ViewBlockInteractions.targetAccess(player, target.subLevelId(), target.blockPos())
                && ViewControlSessions.available(session.cursor.source, player.getUUID())
                && ((RaycastViewSource) session.lens).viewPose(0.0F).position()
                .distanceToSqr(SableTransformApi.toWorldPosition(
                        SableLevelApi.subLevel(player.level(), target.subLevelId()),
                        target.blockPos().getCenter()))
                <= Math.pow(((RaycastViewSource) session.lens).interactionRange() + 2.0, 2.0)
                && (!RemoteViewSessions.isViewing((ViewSource) session.lens)
                || session.cursor.source.equals(RemoteViewSessions.source(player)));
        if (valid) return session;
        SESSIONS.remove(player.getUUID());
        return null;
    }

    @SubscribeEvent
    public static void tick(final ServerTickEvent.Post event) {
        // Runs over a copy because session() removes sessions that fail validation.
        for (final Session session : List.copyOf(SESSIONS.values())) session(session.player);
    }

    @SubscribeEvent
    public static void logout(final PlayerEvent.PlayerLoggedOutEvent event) {
        SESSIONS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stopped(final ServerStoppedEvent event) {
        SESSIONS.clear();
    }

    public record Cursor(
            ViewReference source,
            ViewInteractionTargets.Target target,
            ViewPose pose,
            double range) {}

    private record Scoped(Player player, Cursor cursor) {}

    /**
     * lens and block are typed as Object and cast where they are checked.
     */
    private record Session(
            ServerPlayer player,
            Cursor cursor,
            Object lens,
            Object block,
            BlockEntity entity,
            ViewBodyAnchor origin,
            long expires) {}
}

/*
 * Keeps, per player, the view cursor that a view-driven block use went through, so checks for eye
 * position, look direction, reach and targets can use the view instead of the player.
 * ViewBlockInteractions calls begin() before the use and wraps the use in withPerspective(). The
 * session lasts 200 game ticks unless keepAlive() renews it, and session() drops it as soon as any
 * condition fails. On the client, lookups go to the provider set by registerClient().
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

/**
 * Tracks the view cursor a player interacts through, so gameplay code can use
 * the view's perspective instead of the player's own while a session is valid.
 */
@EventBusSubscriber(modid = "gadgetsngizmos")
public final class ViewInteractionContext {

    /**
     * One session per player UUID, and begin() replaces any earlier one.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Per-thread scope that exists only while withPerspective() runs; perspective() reads it.
     */
    private static final ThreadLocal<Scoped> SCOPE = new ThreadLocal<>();
    /**
     * The default provider returns null, so the client sees no cursor until one is registered.
     */
    private static Function<Player, Cursor> client = player -> null;

    private ViewInteractionContext() {}

    public record Cursor(
            ViewReference source,
            ViewInteractionTargets.Target target,
            ViewPose pose,
            double range) {}

    private record Scoped(Player player, Cursor cursor) {}

    private record Session(ServerPlayer player, Cursor cursor, Object lens, Object block,
                           BlockEntity entity,
                           Vec3 origin, long expires) {}

    public static void registerClient(Function<Player, Cursor> provider) {
        client = Objects.requireNonNull(provider);
    }

    /**
     * Captures the resolved source instance, block, block entity and player position now, and
     * session() later requires them unchanged. Expiry is the current game time plus 200.
     */
    static void begin(ServerPlayer player, Cursor cursor) {
        var position = cursor.target.reference().blockPos();
        SESSIONS.put(player.getUUID(), new Session(player, cursor,
                cursor.source.resolve(player.level()),
                player.level().getBlockState(position).getBlock(),
                player.level().getBlockEntity(position), player.position(),
                player.level().getGameTime() + 200));
    }

    /** Extends a still valid session. */
    public static void keepAlive(ServerPlayer player) {
        // session() validates first, so an invalid or expired session is removed rather than
        // extended. Example: a call at game time 1000 moves expiry to 1200.
        Session session = session(player);
        if (session != null) {
            SESSIONS.put(player.getUUID(), new Session(player, session.cursor, session.lens,
                    session.block, session.entity, session.origin,
                    player.level().getGameTime() + 200));
        }
    }

    public static void end(ServerPlayer player) {
        SESSIONS.remove(player.getUUID());
    }

    @Nullable
    public static Cursor cursor(Player player) {
        if (player == null) {
            return null;
        }
        // On the client, the answer comes entirely from the registered provider.
        if (player.level().isClientSide) {
            return client.apply(player);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            Session session = session(serverPlayer);
            if (session == null) return null;
            // The source reference and target come from begin(), while pose and range are read
            // fresh from the source on each call.
            RaycastViewSource source = (RaycastViewSource) session.lens;
            return new Cursor(session.cursor.source, session.cursor.target,
                    source.viewPose(0.0F), source.interactionRange());
        }
        return null;
    }

    @Nullable
    public static Cursor perspective(Player player) {
        // Unlike cursor(), on the server this returns a cursor only inside withPerspective() for
        // the same player object.
        if (player.level().isClientSide) {
            return client.apply(player);
        }
        Scoped scoped = SCOPE.get();
        return scoped != null && scoped.player == player ? scoped.cursor : null;
    }

    static <T> T withPerspective(Player player, Cursor cursor, Supplier<T> action) {
        // The previous scope is restored afterwards so nested calls unwind correctly, and the
        // thread-local is removed when none was set before.
        Scoped previous = SCOPE.get();
        SCOPE.set(new Scoped(player, cursor));
        try {
            return action.get();
        } finally {
            if (previous == null) SCOPE.remove(); else SCOPE.set(previous);
        }
    }

    /** Whether the player's active view cursor targets the given block. */
    public static boolean canUse(Player player, BlockPos position) {
        Cursor cursor = cursor(player);
        return cursor != null && cursor.target.reference().blockPos().equals(position);
    }

    public static boolean canUse(Player player, BlockEntity entity) {
        Cursor cursor = cursor(player);
        // Matches the whole target reference built from the block entity.
        return cursor != null
                && cursor.target.reference().equals(ViewReference.of(entity));
    }

    /** Eye position, taken from the view pose while a cursor is active. */
    public static Vec3 eye(Player player) {
        Cursor cursor = cursor(player);
        // Falls back to the player's own eye position without a cursor.
        return cursor == null ? player.getEyePosition() : cursor.pose.position();
    }

    /** Look direction, taken from the view pose while a cursor is active. */
    public static Vec3 direction(Player player) {
        Cursor cursor = cursor(player);
        return cursor == null ? player.getViewVector(1.0F) : cursor.pose.forward();
    }

    public static double range(Player player) {
        Cursor cursor = cursor(player);
        // Falls back to the player's block interaction range without a cursor.
        return cursor == null ? player.blockInteractionRange() : cursor.range;
    }

    /** Resolve a fresh block target in the active perspective. */
    @Nullable
    public static ViewInteractionTargets.Target pick(Player player) {
        Cursor cursor = cursor(player);
        if (cursor == null || !(cursor.source.resolve(player.level()) instanceof RaycastViewSource lens)) {
            return null;
        }
        // Uses partial tick 1.0 on the client and 0.0 on the server.
        ViewInteractionTargets.Target target = ViewInteractionTargets.pick(
                player.level(), lens, cursor.source, player.level().isClientSide ? 1.0F : 0.0F,
                player.getUUID());
        if (target == null || !(player instanceof ServerPlayer serverPlayer)) {
            return target;
        }
        // On the server, targets the player may not access are rejected.
        return ViewBlockInteractions.targetAccess(serverPlayer,
                target.reference().subLevelId(), target.reference().blockPos()) ? target : null;
    }

    @Nullable
    private static Session session(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) return null;
        ViewReference target = session.cursor.target.reference();
        // Example of the reach check: with interaction range 5, the target centre must lie within
        // 7 blocks of the view position, so its squared distance must be at most 49. The player
        // must also stay within 8 blocks (squared 64) of where the session began.
        boolean valid = player.isAlive() && !player.hasDisconnected()
                && player.level().getGameTime() <= session.expires
                && player.position().distanceToSqr(session.origin) <= 64
                && ViewBlockInteractions.sourceAccess(player, session.cursor.source)
                && session.cursor.source.resolve(player.level()) == session.lens
                && player.level().isLoaded(target.blockPos())
                && player.level().getBlockState(target.blockPos()).is((Block) session.block)
                && (session.entity == null
                        || player.level().getBlockEntity(target.blockPos()) == session.entity)
                && ViewBlockInteractions.targetAccess(player, target.subLevelId(), target.blockPos())
                && ViewControlSessions.available(session.cursor.source, player.getUUID())
                && ((RaycastViewSource) session.lens).viewPose(0.0F).position().distanceToSqr(
                        SableTransformApi.toWorldPosition(SableLevelApi.subLevel(
                                player.level(), target.subLevelId()), target.blockPos().getCenter()))
                        <= Math.pow(((RaycastViewSource) session.lens).interactionRange() + 2.0, 2)
                && (!RemoteViewSessions.isViewing((ViewSource) session.lens)
                        || session.cursor.source.equals(RemoteViewSessions.source(player)));
        if (valid) return session;
        // Any failed check removes the session, so a later call cannot revive it.
        SESSIONS.remove(player.getUUID());
        return null;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Iterates a copy because session() may remove entries; this prunes expired or invalid
        // sessions every tick.
        for (Session session : List.copyOf(SESSIONS.values())) {
            session(session.player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        SESSIONS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        SESSIONS.clear();
    }
}

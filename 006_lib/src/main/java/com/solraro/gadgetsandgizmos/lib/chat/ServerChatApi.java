/*
 * Routes player chat to listeners registered per server, and sends plain system messages to one
 * player, to everyone, to a listed set of players, or to players near a block entity. Listeners
 * live in a weak map keyed by server and guarded by the class lock. Each registration is returned
 * as a Subscription that removes itself on close, and clear(server) closes all of a server's
 * subscriptions. Incoming chat is handed to listeners on the server thread. Nearby sending
 * measures proximity by sub-level identity when the source is on a Sable body, and by chunk
 * distance otherwise.
 */
package com.solraro.gadgetsandgizmos.lib.chat;

import com.solraro.gadgetsandgizmos.lib.physics.HostedBlockEntities;
import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class ServerChatApi {
    /**
     * Weak keys let a stopped server be collected even if clear was never called.
     */
    private static final Map<MinecraftServer, List<Listener>> LISTENERS = new WeakHashMap<>();

    private ServerChatApi() {
    }

    public static Subscription listen(MinecraftServer server, Consumer<Message> listener) {
        Objects.requireNonNull(listener);
        // Wraps the consumer as an interceptor that never hides the message.
        return intercept(server, message -> {
            listener.accept(message);
            return false;
        });
    }

    /**
     * Registers a content-aware interceptor. Returning {@code true} cancels the
     * player's chat broadcast; the remaining listeners still receive the message.
     */
    public static synchronized Subscription intercept(MinecraftServer server, Predicate<Message> listener) {
        Listener entry = new Listener(Objects.requireNonNull(server), Objects.requireNonNull(listener));
        // A server's list is created on its first registration, and the same predicate may be
        // registered more than once.
        LISTENERS.computeIfAbsent(server, ignored -> new ArrayList<>()).add(entry);
        return entry;
    }

    public static void publishPlayerChat(MinecraftServer server, String text, UUID playerId) {
        if (server == null || text == null) {
            return;
        }
        // Off-thread calls are queued with execute and return at once, so the caller does not wait
        // for the listeners.
        if (!server.isSameThread()) {
            server.execute(() -> publishPlayerChat(server, text, playerId));
            return;
        }
        // The name is empty when no id is given or the player is not online.
        ServerPlayer player = playerId == null ? null : server.getPlayerList().getPlayer(playerId);
        receivePlayerChat(server, new Message(text, playerId,
                player == null ? "" : player.getGameProfile().getName()));
    }

    /**
     * Hands a player message to every open listener on the server thread and
     * reports whether any of them asked to hide it. Listeners are copied first so
     * a listener may close itself without interfering with the others.
     */
    public static boolean receivePlayerChat(MinecraftServer server, Message message) {
        if (server == null || message == null) {
            return false;
        }
        if (!server.isSameThread()) {
            // Blocks the calling thread until the server thread has run the listeners, then
            // returns their answer.
            return server.submit(() -> receivePlayerChat(server, message)).join();
        }
        List<Listener> listeners;
        synchronized (ServerChatApi.class) {
            listeners = List.copyOf(LISTENERS.getOrDefault(server, List.of()));
        }
        boolean hidden = false;
        for (Listener listener : listeners) {
            // There is no early exit: every open listener sees the message even after one has
            // hidden it, and the closed flag skips listeners closed after the copy was taken.
            if (!listener.closed && listener.receiver.test(message)) {
                hidden = true;
            }
        }
        return hidden;
    }

    public static boolean send(MinecraftServer server, UUID playerId, String message,
                               boolean global, boolean globalChatAllowed) {
        if (server == null || message == null || message.isBlank()) {
            return false;
        }
        if (global) {
            // Global messages go out only when globalChatAllowed is true. Otherwise nothing is sent,
            // with no fallback to the single player.
            if (!globalChatAllowed) {
                return false;
            }
            // The false argument sends the text to the chat area rather than the action-bar
            // overlay; playerId is ignored on this path.
            server.getPlayerList().broadcastSystemMessage(Component.literal(message), false);
            return true;
        }
        if (playerId == null) {
            return false;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) {
            return false;
        }
        player.sendSystemMessage(Component.literal(message));
        return true;
    }

    public static boolean sendToPlayers(MinecraftServer server, Collection<String> players, String message) {
        // An empty player collection sends nothing here, although ChatPlayerFilter would treat it
        // as matching everyone.
        if (server == null || players == null || players.isEmpty() || message == null || message.isBlank()) {
            return false;
        }
        Component component = Component.literal(message);
        boolean sent = false;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!ChatPlayerFilter.matches(players, player.getUUID(), player.getGameProfile().getName())) {
                continue;
            }
            player.sendSystemMessage(component);
            sent = true;
        }
        return sent;
    }

    public static boolean sendNearby(BlockEntity origin, String message, boolean allowed) {
        if (!allowed || origin == null || origin.isRemoved() || message == null || message.isBlank()) {
            return false;
        }
        // When a host is found, its level and position are used in place of the origin's.
        BlockEntity host = HostedBlockEntities.host(origin);
        BlockEntity source = host == null ? origin : host;
        if (source.getLevel() == null || source.getLevel().isClientSide) {
            return false;
        }
        ServerLevel level = SableLevelApi.serverLevel(source.getLevel());
        if (level == null || level.getServer() == null) {
            return false;
        }

        // A null id means the source is not on a sub-level, which switches the range to chunk
        // distance.
        UUID sourceSubLevel = SableLevelApi.containingId(source);
        ChunkPos sourceChunk = new ChunkPos(source.getBlockPos());
        NearbyChatRange range = new NearbyChatRange(sourceSubLevel, sourceChunk.x, sourceChunk.z);
        Component component = Component.literal(message);
        boolean sent = false;
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            // Players in other levels are skipped here, which is why the range is called with
            // sameLevel fixed to true.
            if (SableLevelApi.serverLevel(player.level()) != level) {
                continue;
            }
            UUID tracked = null;
            UUID current = null;
            // In sub-level mode this stays the source chunk, and NearbyChatRange compares body ids
            // only.
            ChunkPos otherChunk = sourceChunk;
            if (sourceSubLevel != null) {
                // Aboard a SubLevel, proximity is decided by the body the player
                // tracks or stands in rather than by chunk distance.
                SubLevel trackedBody = SableLevelApi.tracking(player);
                SubLevel containingBody = SableLevelApi.containing(player);
                tracked = trackedBody == null ? null : trackedBody.getUniqueId();
                current = containingBody == null ? null : containingBody.getUniqueId();
            } else {
                // A null projection skips the player; otherwise, for a source in chunk (10, -3), a
                // player in chunk (11, -2) is reached and one in chunk (12, -3) is not.
                Vec3 worldPosition = SableTransformApi.projectOut(player.level(), player.position());
                if (worldPosition == null) {
                    continue;
                }
                otherChunk = new ChunkPos(BlockPos.containing(worldPosition));
            }
            if (!range.contains(true, tracked, current, otherChunk.x, otherChunk.z)) {
                continue;
            }
            player.sendSystemMessage(component);
            sent = true;
        }
        return sent;
    }

    public static synchronized void clear(MinecraftServer server) {
        List<Listener> listeners = LISTENERS.remove(server);
        if (listeners != null) {
            // Setting closed stops copies already taken in receivePlayerChat from delivering, and
            // makes a later close() return at once.
            listeners.forEach(listener -> listener.closed = true);
        }
    }

    public record Message(String text, UUID playerId, String playerName) {
        public Message {
            // Text must be non-null, and a null name is normalized to empty.
            Objects.requireNonNull(text);
            playerName = playerName == null ? "" : playerName;
        }

        public Message(String text, UUID playerId) {
            this(text, playerId, "");
        }
    }

    /**
     * Redeclaring close() without a throws clause lets a subscription be used in
     * try-with-resources without catching Exception.
     */
    public interface Subscription extends AutoCloseable {
        @Override
        void close();
    }

    private static final class Listener implements Subscription {
        /**
         * Held weakly so an open subscription does not keep its server reachable.
         */
        private final WeakReference<MinecraftServer> server;
        private final Predicate<Message> receiver;
        /**
         * Volatile because receivePlayerChat reads it outside the lock.
         */
        private volatile boolean closed;

        private Listener(MinecraftServer server, Predicate<Message> receiver) {
            this.server = new WeakReference<>(server);
            this.receiver = receiver;
        }

        @Override
        public void close() {
            synchronized (ServerChatApi.class) {
                if (closed) {
                    return;
                }
                closed = true;
                // If the server has been collected, owner is null and no list is found.
                MinecraftServer owner = server.get();
                List<Listener> listeners = LISTENERS.get(owner);
                if (listeners == null) {
                    return;
                }
                listeners.remove(this);
                if (listeners.isEmpty()) {
                    // An emptied list is dropped, so the map keeps no entry for a server without
                    // listeners.
                    LISTENERS.remove(owner);
                }
            }
        }
    }
}

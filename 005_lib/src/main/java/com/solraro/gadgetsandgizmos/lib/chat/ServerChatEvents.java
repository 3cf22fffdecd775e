/*
 * Forwards each uncancelled server chat message to ServerChatApi as a Message of raw text, sender
 * UUID and username, and cancels the vanilla broadcast when the API reports that it took the
 * message. Per-server chat state is cleared once the server stops.
 */
package com.solraro.gadgetsandgizmos.lib.chat;

import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Server-side hooks that feed chat messages into {@link ServerChatApi}.
 */
@OptionalSubscriber(modid = "gadgetsngizmos")
public final class ServerChatEvents {

    private ServerChatEvents() {
    }

    /**
     * Lowest priority makes this run after the other listeners, so the check below sees every
     * cancellation they made.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void chat(final ServerChatEvent evt) {
        if (evt.isCanceled()) {
            return;
        }

        final ServerPlayer player = evt.getPlayer();
        if (ServerChatApi.receivePlayerChat(
                player.getServer(),
                new ServerChatApi.Message(evt.getRawText(), player.getUUID(), evt.getUsername()))) {
            evt.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void stopped(final ServerStoppedEvent evt) {
        ServerChatApi.clear(evt.getServer());
    }
}

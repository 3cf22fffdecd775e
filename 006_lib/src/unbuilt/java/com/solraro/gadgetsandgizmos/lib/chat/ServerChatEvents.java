/*
 * Feeds each chat message that is still uncancelled after other handlers into ServerChatApi,
 * cancels the broadcast when any listener asks to hide it, and drops all listeners when the server
 * stops.
 */
package com.solraro.gadgetsandgizmos.lib.chat;

import com.solraro.gadgetsandgizmos.lib.GadgetsNGizmosLibrary;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = GadgetsNGizmosLibrary.MOD_ID)
public final class ServerChatEvents {
    private ServerChatEvents() {
    }

    /**
     * Lowest priority runs after other handlers, so their cancellation is already visible to the
     * check below.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void chat(ServerChatEvent event) {
        if (event.isCanceled()) {
            return;
        }
        ServerPlayer player = event.getPlayer();
        if (ServerChatApi.receivePlayerChat(player.getServer(),
                new ServerChatApi.Message(event.getRawText(), player.getUUID(), event.getUsername()))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        ServerChatApi.clear(event.getServer());
    }
}

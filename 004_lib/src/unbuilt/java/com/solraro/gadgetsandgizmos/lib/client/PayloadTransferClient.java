/*
 * Client-side endpoint for payload transfers. send hands a payload to the channel over the current
 * server connection. The tick handler tracks which connection is active, clears the channel state
 * of a connection that went away, and flushes pending work on the live one each client tick.
 */
package com.solraro.gadgetsandgizmos.lib.client;

import com.solraro.gadgetsandgizmos.lib.network.PayloadTransferChannel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

// Client payload API and disconnect cleanup.
@EventBusSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT)
public final class PayloadTransferClient {
    /**
     * Connection seen on the previous tick; comparing against it is how a disconnect or a switch
     * to another server is detected.
     */
    private static Connection prevConnection;

    public static void send(PayloadTransferChannel channel, CustomPacketPayload payload) {
        ClientPacketListener listener = Minecraft.getInstance().getConnection();
        // With no server connection, for example on the title screen, the payload is dropped
        // silently.
        if (listener != null)
            channel.sendToServer(listener.getConnection(), listener.registryAccess(), payload);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post evt) {
        ClientPacketListener listener = Minecraft.getInstance().getConnection();
        Connection connection = listener == null ? null : listener.getConnection();
        // Reference comparison: after leaving a server the connection turns null and the old one
        // is cleared on the next tick. On a direct switch, the old connection is cleared before
        // the new one is flushed.
        if (prevConnection != null && prevConnection != connection)
            PayloadTransferChannel.clear(prevConnection);
        prevConnection = connection;
        if (connection != null) PayloadTransferChannel.flush(connection);
    }
}

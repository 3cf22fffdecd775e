/*
 * Drives queued payload transfers on the client. send hands a payload to a channel for the current
 * server connection, and the end-of-tick hook flushes queued transfers for that connection. The
 * static prevConnection lets a connection that went away have its queue cleared.
 */
package com.solraro.gadgetsandgizmos.lib.client;

import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;
import com.solraro.gadgetsandgizmos.lib.network.PayloadTransferChannel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client helpers for reliable payload-transfer sends.
 */
@OptionalSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT)
public final class PayloadTransferClient {

    /**
     * The connection seen on the last tick, or null when there was none; it is read and written
     * only by tick.
     */
    private static Connection prevConnection;

    /**
     * Sends the given payload to the server using the specified transfer channel, if a connection is available.
     */
    public static void send(final PayloadTransferChannel channel, final CustomPacketPayload payload) {
        // With no connection the payload is dropped without error.
        final ClientPacketListener listener = Minecraft.getInstance().getConnection();
        if (listener != null) {
            channel.sendToServer(listener.getConnection(), listener.registryAccess(), payload);
        }
    }

    @SubscribeEvent
    public static void tick(final ClientTickEvent.Post evt) {
        final ClientPacketListener listener = Minecraft.getInstance().getConnection();
        final Connection conn = listener == null ? null : listener.getConnection();
        // Drop queued transfers of a connection that is no longer active
        if (prevConnection != null && prevConnection != conn) {
            PayloadTransferChannel.clear(prevConnection);
        }
        prevConnection = conn;
        if (conn != null) {
            PayloadTransferChannel.flush(conn);
        }
    }
}

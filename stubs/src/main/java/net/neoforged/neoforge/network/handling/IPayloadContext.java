// Stand-in for NeoForge: what a payload handler is given (the player, and the way onto the main thread), written from this project's calls; not the real API.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The player who sent the payload (on the server) or the local player (on the client). */
    Player player();

    /** Runs the task on the main thread; the stand-in host has one thread, so it runs now. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    /** The connection the payload came over: the sending player's on the server. */
    default net.minecraft.network.Connection connection() {
        return player() instanceof net.minecraft.server.level.ServerPlayer sender ? sender.connection.getConnection() : null;
    }

    /** The direction the payload travelled: towards the server when a server player sent it. */
    default net.minecraft.network.protocol.PacketFlow flow() {
        return player() instanceof net.minecraft.server.level.ServerPlayer
            ? net.minecraft.network.protocol.PacketFlow.SERVERBOUND : net.minecraft.network.protocol.PacketFlow.CLIENTBOUND;
    }
}

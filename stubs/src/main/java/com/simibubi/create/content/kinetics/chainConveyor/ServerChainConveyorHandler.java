// Stand-in for Create: the server's record of players riding chain conveyors, written from this project's calls; not the real API.
package com.simibubi.create.content.kinetics.chainConveyor;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.player.Player;

public final class ServerChainConveyorHandler {
    /** Riding players by id, with the ticks left before their ride times out. */
    public static final Map<UUID, Integer> hangingPlayers = new ConcurrentHashMap<>();
    /** Ticks a ride lasts without a keep-alive. */
    public static final int TIMEOUT = 20;

    private ServerChainConveyorHandler() {
    }

    /** A keep-alive from a riding player: the ride's time is reset. */
    public static void handleTTLPacket(Player player) {
        hangingPlayers.put(player.getUUID(), TIMEOUT);
    }

    /** The player stopped riding. */
    public static void handleStopRidingPacket(Player player) {
        hangingPlayers.remove(player.getUUID());
    }

    /** Counts every ride down by a tick and drops the ones that ran out. */
    public static void tick() {
        hangingPlayers.replaceAll((id, ticks) -> ticks - 1);
        hangingPlayers.values().removeIf(ticks -> ticks <= 0);
    }
}

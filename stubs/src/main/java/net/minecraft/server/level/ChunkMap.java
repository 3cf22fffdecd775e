// Stand-in for Minecraft: a server level's chunk tracker, which knows the players watching each chunk, written from this project's calls; not the real API.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap extends net.minecraft.world.level.chunk.storage.ChunkStorage {
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** The players watching the chunk: in the stand-in, every server player in the level. */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly) {
        List<ServerPlayer> players = new ArrayList<>();
        for (var player : level.players()) {
            if (player instanceof ServerPlayer serverPlayer) {
                players.add(serverPlayer);
            }
        }
        return players;
    }
}

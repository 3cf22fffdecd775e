// Stand-in for Minecraft: a server level's chunk provider, with the chunk tickets that keep chunks loaded, written from this project's calls; not the real API.
package net.minecraft.server.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.level.ChunkPos;

/** Plain: tickets are counted per chunk (nothing loads); every chunk counts as loaded. */
public class ServerChunkCache extends net.minecraft.world.level.chunk.ChunkSource {
    private final Map<ChunkPos, Integer> tickets = new LinkedHashMap<>();

    public final ChunkMap chunkMap;

    public ServerChunkCache(ServerLevel level) {
        super(level);
        this.chunkMap = new ChunkMap(level);
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.merge(Objects.requireNonNull(pos), 1, Integer::sum);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.computeIfPresent(pos, (p, n) -> n > 1 ? n - 1 : null);
    }

    /** The chunks that hold tickets, with how many. */
    public Map<ChunkPos, Integer> tickets() {
        return tickets;
    }
}

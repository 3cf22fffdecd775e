// Stand-in for Sable: the sub-levels of one level, written from this project's calls; not the real API.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();

    /** The container of a server level (made on first use). */
    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        return (ServerSubLevelContainer) CONTAINERS.computeIfAbsent(level, l -> new ServerSubLevelContainer((ServerLevel) l));
    }

    private final java.util.List<SubLevelObserver> observers = new java.util.concurrent.CopyOnWriteArrayList<>();

    public void addObserver(SubLevelObserver observer) {
        observers.add(observer);
    }

    protected java.util.List<SubLevelObserver> observers() {
        return observers;
    }

    /** The container of a client level (made on first use). */
    public static ClientSubLevelContainer getContainer(net.minecraft.client.multiplayer.ClientLevel level) {
        return (ClientSubLevelContainer) CONTAINERS.computeIfAbsent(level, l -> new ClientSubLevelContainer((net.minecraft.client.multiplayer.ClientLevel) l));
    }

    /** The container of any level, or null where the level has none. */
    public static SubLevelContainer getContainer(Level level) {
        return level instanceof ServerLevel server ? getContainer(server) : CONTAINERS.get(level);
    }

    public abstract Collection<? extends SubLevel> getAllSubLevels();

    public abstract SubLevel getSubLevel(UUID id);

    /** The plot whose cell holds the chunk, or null. */
    public dev.ryanhcode.sable.sublevel.plot.LevelPlot getPlot(int chunkX, int chunkZ) {
        for (SubLevel sub : getAllSubLevels()) {
            if (!sub.isRemoved() && sub.getPlot().contains((chunkX << 4) + 8, (chunkZ << 4) + 8)) return sub.getPlot();
        }
        return null;
    }

    /** The plot cells' size as a power of two, in chunks (a cell is 2 * LevelPlot.HALF_SIZE blocks wide). */
    public int getLogPlotSize() {
        return Integer.numberOfTrailingZeros(2 * dev.ryanhcode.sable.sublevel.plot.LevelPlot.HALF_SIZE >> 4);
    }

    /** The plot grid's origin, in plot cells (x, z) of the level. */
    public org.joml.Vector2i getOrigin() {
        return new org.joml.Vector2i((dev.ryanhcode.sable.sublevel.plot.LevelPlot.GRID_ORIGIN >> 4) >> getLogPlotSize(),
            (dev.ryanhcode.sable.sublevel.plot.LevelPlot.GRID_ORIGIN >> 4) >> getLogPlotSize());
    }
}

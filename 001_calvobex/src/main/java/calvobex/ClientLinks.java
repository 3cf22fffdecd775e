package calvobex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/**
 * The client's idea of which carriages are replaced by sub-levels, and where each of their plots is -
 * nothing more.
 */
public final class ClientLinks {
    private ClientLinks() {}

    /**
     * Keyed by client entity id. A carriage with no entry is not replaced.
     */
    private static final Map<Integer, BlockPos> LINKED = new ConcurrentHashMap<>();

    public static boolean isLinked(int entityId) {
        return LINKED.containsKey(entityId);
    }

    public static void set(int entityId, boolean linked, BlockPos plotOrigin) {
        TrainFunctionality.LOG.info("[CTF] client: carriage {} is now {} by a sub-level (plot origin {})",
                entityId, linked ? "REPLACED" : "no longer replaced", plotOrigin);
        // The same plot being announced twice is normal; warn only when a DIFFERENT entity claims a plot
        // that is still claimed.
        if (linked) {
            final BlockPos origin = plotOrigin;
            // This only warns. The other carriage keeps its entry, so two ids can map to one plot
            // after this.
            LINKED.forEach((id, plot) -> {
                if (id != entityId && plot.equals(origin)) TrainFunctionality.LOG.warn(
                        "[CTF] client: TWO LIVE CLAIMS ON ONE PLOT - carriage {} has just claimed the plot at {} while carriage {} still holds it. This is NOT the same as the same plot being announced twice, which is normal across a reload and whenever Create re-creates a carriage entity: both entries being live at once means the old one was never dropped. It does not by itself mean the blocks were duplicated - the same origin is the same plot cell. Please report this line with what you did just before it.",
                        entityId, origin, id);
            });
            // ConcurrentHashMap takes no null values, so linking needs a non-null plotOrigin.
            LINKED.put(entityId, plotOrigin);
        } else LINKED.remove(entityId);
    }

    public static BlockPos plotOriginOf(int entityId) {
        return LINKED.get(entityId);
    }

    // A snapshot of the links, and a live view of them.
    public static List<Map.Entry<Integer, BlockPos>> entries() { return new ArrayList<>(LINKED.entrySet()); }
    /**
     * The live view does not throw while links change, but it may or may not show those changes.
     */
    public static Iterable<Map.Entry<Integer, BlockPos>> live() { return LINKED.entrySet(); }

    public static void remove(int entityId) {
        LINKED.remove(entityId);
    }

    public static void clear() {
        LINKED.clear();
    }
}

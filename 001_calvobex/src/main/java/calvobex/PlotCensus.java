package calvobex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * REQUIREMENT: container contents must be readable off the server thread.
 *
 * <p>Containers are noted by position; {@link #refresh} reads them on the server thread (checked
 * through {@link ServerThread}) and publishes copies of their items and fluids. Any thread can
 * then be served the last snapshot. Everything shared is a {@link ConcurrentHashMap}, and a
 * snapshot is never edited once published - a refresh replaces it whole.
 */
public final class PlotCensus {

    /** -Dctf.noOffThreadCensus=true to turn the census off. */
    private static final boolean OFF = Boolean.getBoolean("ctf.noOffThreadCensus");

    private PlotCensus() { }

    /** Which container a snapshot is of. */
    record Site(ResourceKey<Level> dimension, BlockPos pos) {}

    /** What one refresh learned about a container's items; {@code slots} is the handler's slot count. */
    record Items(int slots, List<ItemStack> stacks) {}

    /** What one refresh learned about a container's fluids. */
    record Fluids(int tanks, List<FluidStack> contents, int[] capacities) {}

    /** Where each tracked container is, so it can be read during a refresh. */
    private static final Map<Site, Integer> ITEM_SITES = new ConcurrentHashMap<>();
    private static final Map<Site, Boolean> FLUID_SITES = new ConcurrentHashMap<>();

    /** The snapshots. Published whole, never edited in place. */
    private static final Map<Site, Items> ITEMS = new ConcurrentHashMap<>();
    private static final Map<Site, Fluids> FLUIDS = new ConcurrentHashMap<>();

    /** Past this many tracked positions, new ones are ignored. */
    private static final int TOO_MANY = 4096;
    private static boolean saidTooMany = false;

    private static int refreshes = 0;
    private static int itemsServed = 0;
    private static int fluidsServed = 0;
    private static int pruned = 0;

    // ── recording ─────────────────────────────────────────────────────────

    /** Remember that this container's items should be read on the next refresh of its dimension. */
    static void noteItems(final Level level, final BlockPos pos, final int copySlots) {
        if (OFF) return;
        if (!(level instanceof final ServerLevel server)) return;
        // At the cap, even re-noting a site that is already tracked is ignored, so its copySlots
        // value is not updated.
        if (ITEM_SITES.size() < TOO_MANY)
            ITEM_SITES.put(new Site(server.dimension(), pos.immutable()), copySlots);
        else if (!saidTooMany) {
            // The warning is given once until clear() resets the flag. The fluid side drops new
            // sites without any warning.
            saidTooMany = true;
            TrainFunctionality.LOG.warn("[CTF] off-thread census: more than {} container positions are being tracked, which should not happen - new ones are being ignored. Please report this.", TOO_MANY);
        }
    }

    /** Remember that this container's fluids should be read on the next refresh of its dimension. */
    static void noteFluids(final Level level, final BlockPos pos) {
        if (OFF) return;
        if (!(level instanceof final ServerLevel server)) return;
        if (FLUID_SITES.size() < TOO_MANY)
            FLUID_SITES.put(new Site(server.dimension(), pos.immutable()), Boolean.TRUE);
    }

    // ── refreshing - ON the server thread ─────────────────────────────────

    /**
     * Re-read the tracked containers of one dimension. A site whose handler can no longer be found
     * is forgotten.
     */
    public static void refresh(final ServerLevel level) {
        if (OFF) return;
        // This cheap exit comes before the thread check, so an empty census never logs a thread
        // complaint.
        if (ITEM_SITES.isEmpty() && FLUID_SITES.isEmpty()) return;
        // Everything below reads block entities, so it only runs on the server thread.
        if (!ServerThread.here(level, "the off-thread container census")) return;
        refreshes++;
        final ResourceKey<Level> here = level.dimension();

        for (final Map.Entry<Site, Integer> e : ITEM_SITES.entrySet()) {
            final Site site = e.getKey();
            // Sites in other dimensions are skipped but kept. They are read when their own
            // dimension refreshes.
            if (!site.dimension().equals(here)) continue;
            final IItemHandler h =
                    PlotStorage.realItems(level, site.pos(), e.getValue());
            if (h == null) {
                // Removing while iterating is allowed on a ConcurrentHashMap, whose iterators are
                // weakly consistent.
                forget(site);
                continue;
            }
            final int n = h.getSlots();
            final List<ItemStack> stacks = new ArrayList<>(n);
            // Each stack is copied, so the snapshot never shares a mutable ItemStack with the live
            // container.
            for (int i = 0; i < n; i++) stacks.add(h.getStackInSlot(i).copy());
            // The put replaces the old snapshot whole. List.copyOf makes the list itself
            // unmodifiable.
            ITEMS.put(site, new Items(n, List.copyOf(stacks)));
        }

        for (final Site site : FLUID_SITES.keySet()) {
            if (!site.dimension().equals(here)) continue;
            final IFluidHandler h =
                    PlotStorage.fluidHandler(level, site.pos());
            if (h == null) {
                forgetFluids(site);
                continue;
            }
            final int tanks = h.getTanks();
            final List<FluidStack> contents = new ArrayList<>(tanks);
            final int[] caps = new int[tanks];
            for (int i = 0; i < tanks; i++) {
                contents.add(h.getFluidInTank(i).copy());
                caps[i] = h.getTankCapacity(i);
            }
            // The old fluid snapshot is replaced, never edited in place.
            FLUIDS.put(site, new Fluids(tanks, List.copyOf(contents), caps));
        }
    }

    private static void forget(final Site site) {
        // pruned counts only sites that were still tracked, so forgetting the same site twice
        // counts once.
        if (ITEM_SITES.remove(site) != null) pruned++;
        ITEMS.remove(site);
    }

    private static void forgetFluids(final Site site) {
        if (FLUID_SITES.remove(site) != null) pruned++;
        FLUIDS.remove(site);
    }

    // ── serving - anywhere ────────────────────────────────────────────────

    /** The last snapshot taken of this container, or null if it has never been refreshed. */
    static Items items(final Level level, final BlockPos pos) {
        if (OFF) return null;
        if (!(level instanceof final ServerLevel server)) return null;
        // The position is not made immutable here. It is only used for lookup, where record
        // equality compares coordinates.
        final Items s = ITEMS.get(new Site(server.dimension(), pos));
        if (s != null) synchronized (PlotCensus.class) { itemsServed++; }
        return s;
    }

    static Fluids fluids(final Level level, final BlockPos pos) {
        if (OFF) return null;
        if (!(level instanceof final ServerLevel server)) return null;
        final Fluids s = FLUIDS.get(new Site(server.dimension(), pos));
        if (s != null) synchronized (PlotCensus.class) { fluidsServed++; }
        return s;
    }

    public static boolean enabled() {
        return !OFF;
    }

    // ── observability ─────────────────────────────────────────────────────

    public static int trackedItemSites() {
        return ITEM_SITES.size();
    }

    public static int trackedFluidSites() {
        return FLUID_SITES.size();
    }

    public static int snapshots() {
        return ITEMS.size() + FLUIDS.size();
    }

    public static int refreshes() {
        return refreshes;
    }

    public static int itemsServed() {
        return itemsServed;
    }

    public static int fluidsServed() {
        return fluidsServed;
    }

    public static int pruned() {
        return pruned;
    }

    /** Forgets every site and snapshot and resets the counters. */
    public static void clear() {
        // The switch stays as it was. Everything else returns to its state at class load.
        ITEM_SITES.clear();
        FLUID_SITES.clear();
        ITEMS.clear();
        FLUIDS.clear();
        refreshes = 0;
        itemsServed = 0;
        fluidsServed = 0;
        pruned = 0;
        saidTooMany = false;
    }
}

package calvobex;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.StructureTransform;

import calvobex.mixin.ContraptionEntityTransformInvoker;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.fml.ModList;

/**
 * Hands Waystones off when a contraption holding them is taken apart, when
 * a plot is deleted, and when a train is recovered: waystones that landed
 * are registered where they now stand (clearing WaystonesSable's tracking
 * record of them), and waystones whose sub-level is deleted are removed
 * from the waystone list.
 *
 * <p>All reflection is confined to this class and runs only while
 * Waystones is loaded.
 */
public final class WaystoneHandoff {

    /**
     * Read once from the system property; stops the take-apart and recovery hand-offs but not the
     * forgetting of a deleted plot's waystones.
     */
    static final boolean OFF = Boolean.getBoolean("ctf.noWaystoneHandoff");

    /** Switches off calling {@code onLoad} on landed waystones at the
     *  take-apart itself. */
    static final boolean NO_EARLY_LOAD = Boolean.getBoolean("ctf.noEarlyWaystoneLoad");

    /** One take-apart's waystone fates: landed, lost or left alone. */
    public record Plan(Map<UUID, List<BlockPos>> landed,
                       Map<UUID, List<BlockPos>> holders,
                       Map<UUID, Object> lost,
                       List<String> leftAlone) {
        /**
         * holders is not checked because plan puts an entry in it only for a landed waystone.
         */
        boolean isEmpty() {
            return this.landed.isEmpty() && this.lost.isEmpty() && this.leftAlone.isEmpty();
        }
    }

    /** The most recently applied plan. */
    static volatile Plan last;

    /** The most recent hand-off's one-line account. */
    static volatile String lastReport = "";

    private WaystoneHandoff() {
    }

    /**
     * Sorts the waystones in the entity's contraption by what stands at
     * their landed positions; null when there is nothing to do.
     */
    static Plan plan(ServerLevel level, AbstractContraptionEntity entity, SubLevel sub) {
        if (OFF || entity.getContraption() == null
                || !ModList.get().isLoaded("waystones")
                || !ServerThread.here(level, "the waystone hand-off")) {
            return null;
        }
        Class<?> base = type("net.blay09.mods.waystones.block.WaystoneBlockBase");
        if (base == null) {
            return null;
        }
        // Maps contraption-local positions to the world positions the blocks land at.
        StructureTransform transform = ((ContraptionEntityTransformInvoker) entity).ctf$makeStructureTransform();
        // Per waystone id: the landed positions where its own block entity
        // stands, and whether a waystone block stands there whose UUID did
        // not match or could not be read.
        Map<UUID, List<BlockPos>> standing = new LinkedHashMap<>();
        // Marked when a matching waystone block stands at a landed position but has no block
        // entity or carries another or unreadable UUID.
        Map<UUID, Boolean> unsure = new LinkedHashMap<>();
        // The carriage's own blocks, by landed position.
        Map<BlockPos, Block> carriageAt = new HashMap<>();
        // All carriage positions are collected in a first pass so the neighbour lookup below sees
        // every block, whatever order getBlocks() yields them in.
        for (StructureTemplate.StructureBlockInfo info : entity.getContraption().getBlocks().values()) {
            carriageAt.put(transform.apply(info.pos()), info.state().getBlock());
        }
        for (StructureTemplate.StructureBlockInfo info : entity.getContraption().getBlocks().values()) {
            CompoundTag nbt = info.nbt();
            // A waystone made of two blocks carries the same UUID in both, so its list can hold
            // two landed positions.
            if (!base.isInstance(info.state().getBlock()) || nbt == null || !nbt.hasUUID("UUID")) {
                continue;
            }
            UUID uid = nbt.getUUID("UUID");
            // Every waystone UUID gets an entry before the position checks, so one with nothing at
            // its landed position ends up with an empty list; an empty list without an unsure mark
            // is what makes it lost.
            standing.computeIfAbsent(uid, u -> new ArrayList<>());
            BlockPos at = transform.apply(info.pos());
            // Something else stands at the landed position.
            if (!level.getBlockState(at).is(info.state().getBlock())) {
                continue;
            }
            // Counted as landed only if its block entity carries the same UUID.
            BlockEntity be = level.getBlockEntity(at);
            // uuidOf returns null when the UUID cannot be read, and equals(null) is false, so an
            // unreadable block entity also counts as unsure rather than landed.
            if (be != null && uid.equals(uuidOf(be, level))) {
                standing.get(uid).add(at);
            } else {
                unsure.put(uid, true);
            }
        }
        Map<UUID, List<BlockPos>> landed = new LinkedHashMap<>();
        Map<UUID, List<BlockPos>> holders = new LinkedHashMap<>();
        Map<UUID, Object> lost = new LinkedHashMap<>();
        List<String> leftAlone = new ArrayList<>();
        for (Map.Entry<UUID, List<BlockPos>> e : standing.entrySet()) {
            UUID uid = e.getKey();
            Object waystone = waystone(level, uid);
            if (waystone == null) {
                continue;
            }
            // Only waystones whose registered entry lies inside this sub-level are landed or lost;
            // a UUID that is not in the waystone list at all is skipped without a report line.
            if (!pointsInto(level, waystone, sub)) {
                leftAlone.add(uid + " (its entry is not inside this train - not this train's waystone)");
                continue;
            }
            if (!e.getValue().isEmpty()) {
                landed.put(uid, e.getValue());
                // The carriage blocks next to where it landed that still stand.
                List<BlockPos> heldBy = new ArrayList<>();
                for (BlockPos p : e.getValue()) {
                    for (Direction d : Direction.values()) {
                        BlockPos q = p.relative(d);
                        Block block = carriageAt.get(q);
                        // Skips the waystone's own other half and positions already collected, and
                        // counts a neighbour only while the same carriage block still stands
                        // there.
                        if (block != null && !e.getValue().contains(q) && !heldBy.contains(q)
                                && level.getBlockState(q).is(block)) {
                            heldBy.add(q.immutable());
                        }
                    }
                }
                holders.put(uid, heldBy);
            } else if (unsure.containsKey(uid)) {
                leftAlone.add(uid + " (a waystone block stands where it landed, but its UUID could not be read)");
            } else {
                lost.put(uid, waystone);
            }
        }
        Plan plan = new Plan(landed, holders, lost, leftAlone);
        // Returning null for an empty plan makes apply a no-op, so last and lastReport keep the
        // previous hand-off.
        return plan.isEmpty() ? null : plan;
    }

    /**
     * Registers what landed and reports the rest. A lost waystone is
     * removed from the list only when {@code subLevelDeleted}; otherwise it
     * may still be inside the sub-level and is left untouched.
     */
    static void apply(ServerLevel level, Plan plan, boolean subLevelDeleted) {
        if (plan == null) {
            return;
        }
        Plan p = plan;
        // Set before any step runs, so last holds this plan even if a later step fails.
        last = p;
        StringBuilder report = new StringBuilder();
        boolean sable = ModList.get().isLoaded("waystonessable");
        for (Map.Entry<UUID, List<BlockPos>> e : p.landed().entrySet()) {
            Object waystone = waystone(level, e.getKey());
            report.append("landed ").append(e.getKey()).append(" at ")
                    .append(e.getValue().get(0).toShortString()).append(": ");
            // Without WaystonesSable there is no record to clear; with it but no list entry found,
            // this part of the report stays empty.
            if (!sable) {
                report.append("no WaystonesSable, nothing to clear");
            } else if (waystone != null) {
                // Removes WaystonesSable's tracking point for this waystone.
                try {
                    Method clear = Class.forName("com.sshakusora.waystonessable.compat.SableWaystoneCompat")
                            .getMethod("removeWaystoneTrackingPoint", ServerLevel.class,
                                    Class.forName("net.blay09.mods.waystones.api.Waystone"));
                    clear.invoke(null, level, waystone);
                    report.append("WaystonesSable's train record cleared");
                } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
                    report.append("could NOT clear WaystonesSable's record (").append(ex).append(")");
                    TrainFunctionality.LOG.warn("[CTF] waystone hand-off: WaystonesSable's removeWaystoneTrackingPoint could not be called"
                            + " - a waystone left at a station by a taken-apart train may refuse warps to it until it is broken and placed again", ex);
                }
            }
            // Run the landed block entities' onLoad now, so the entry moves
            // to the station at once rather than next tick.
            if (!NO_EARLY_LOAD) {
                int loaded = 0;
                for (BlockPos at : e.getValue()) {
                    BlockEntity be = level.getBlockEntity(at);
                    // A missing or removed block entity is not loaded and not counted.
                    if (be == null || be.isRemoved()) {
                        continue;
                    }
                    try {
                        be.onLoad();
                        loaded++;
                    } catch (RuntimeException | LinkageError ex) {
                        TrainFunctionality.LOG.warn("[CTF] waystone hand-off: the station waystone's onLoad threw"
                                + " - its entry moves there next tick", ex);
                    }
                }
                // The waystone is looked up again after onLoad, so the reported entry position
                // shows where the entry stands after loading.
                BlockPos now = posOf(waystone(level, e.getKey()));
                report.append("; registered at the station now (").append(loaded)
                        .append(" half/halves loaded, entry at ")
                        .append(now == null ? "?" : now.toShortString()).append(")");
            }
            // Recorded for every landed waystone, whether or not the tracking record was cleared
            // or onLoad ran.
            WaystoneRides.record(level, e.getKey(), e.getValue(),
                    p.holders().getOrDefault(e.getKey(), List.of()));
            report.append("; ");
        }
        for (Map.Entry<UUID, Object> e : p.lost().entrySet()) {
            // Lost waystones are removed only when the sub-level is gone; otherwise the entry may
            // still point at a waystone inside it.
            if (!subLevelDeleted) {
                // The sub-level survived, so the waystone may still be inside it.
                report.append("lost ").append(e.getKey())
                        .append(": NOT removed - the sub-level was not deleted, so the waystone may still be in it; ");
                continue;
            }
            report.append("lost ").append(forget(level, e.getKey(), e.getValue())).append("; ");
        }
        for (String alone : p.leftAlone()) {
            report.append("left alone ").append(alone).append("; ");
        }
        lastReport = report.toString();
        TrainFunctionality.LOG.info("[CTF] waystone hand-off at a take-apart: {}", lastReport);
    }

    // -- deleted sub-level -> forget its waystones ---------------------

    /** Switches off forgetting the waystones of a deleted plot. */
    static final boolean NO_FORGET_ON_REMOVAL = Boolean.getBoolean("ctf.noWaystoneForgetOnRemoval");

    /** The one-line account of the most recently forgotten waystones. */
    static volatile String lastForgotten = "";

    /**
     * The plot has been deleted without a take-apart: removes from the list
     * the waystones standing in it whose entry lies in this sub-level.
     */
    static void forgetLeftIn(ServerLevel level, ServerSubLevel sub) {
        if (NO_FORGET_ON_REMOVAL || !ModList.get().isLoaded("waystones")
                || !ServerThread.here(level, "forgetting the waystones of a deleted plot")) {
            return;
        }
        Class<?> entityType = type("net.blay09.mods.waystones.block.entity.WaystoneBlockEntityBase");
        BoundingBox3ic b = sub.getPlot().getBoundingBox();
        // A max below the min marks an empty box; nothing is scanned.
        if (entityType == null || b.maxX() < b.minX()) {
            return;
        }
        Set<UUID> seen = new HashSet<>();
        StringBuilder report = new StringBuilder();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Every position in the plot's box is visited, so the cost grows with the box's volume;
        // for example a 16x16x16 plot means 4096 lookups.
        for (int x = b.minX(); x <= b.maxX(); x++) {
            for (int y = b.minY(); y <= b.maxY(); y++) {
                for (int z = b.minZ(); z <= b.maxZ(); z++) {
                    BlockEntity be = level.getBlockEntity(pos.set(x, y, z));
                    if (!entityType.isInstance(be)) {
                        continue;
                    }
                    UUID uid = uuidOf(be, level);
                    // seen keeps a two-block waystone from being forgotten twice.
                    if (uid == null || !seen.add(uid)) {
                        continue;
                    }
                    Object waystone = waystone(level, uid);
                    if (waystone != null && pointsInto(level, waystone, sub)) {
                        report.append(forget(level, uid, waystone)).append("; ");
                    }
                }
            }
        }
        if (report.length() > 0) {
            lastForgotten = report.toString();
            TrainFunctionality.LOG.info("[CTF] waystone hand-off: a plot was deleted without a take-apart, so its waystones are gone: {}", lastForgotten);
        }
    }

    // -- a recovered structure -> register the waystones it now stands on ----

    /**
     * After a recovery, registers every waystone between {@code min} and
     * {@code max} whose entry still lies in the orphaned sub-level where it
     * now stands, clearing WaystonesSable's record of it first.
     */
    static void landedAfterRecovery(ServerLevel level, SubLevel orphan,
                                    BlockPos min, BlockPos max) {
        if (OFF || min == null || max == null || !ModList.get().isLoaded("waystones")
                || !ServerThread.here(level, "the waystone hand-off at a recovery")) {
            return;
        }
        Class<?> entityType = type("net.blay09.mods.waystones.block.entity.WaystoneBlockEntityBase");
        if (entityType == null) {
            return;
        }
        boolean sable = ModList.get().isLoaded("waystonessable");
        Set<UUID> cleared = new HashSet<>();
        StringBuilder report = new StringBuilder();
        // betweenClosed includes both corners and reuses one mutable position, so at must not be
        // kept past this iteration.
        for (BlockPos at : BlockPos.betweenClosed(min, max)) {
            BlockEntity be = level.getBlockEntity(at);
            if (!entityType.isInstance(be)) {
                continue;
            }
            UUID uid = uuidOf(be, level);
            Object waystone = uid == null ? null : waystone(level, uid);
            if (waystone == null || !pointsInto(level, waystone, orphan)) {
                continue;
            }
            // WaystonesSable's record is cleared once per waystone.
            if (sable && cleared.add(uid)) {
                try {
                    Class.forName("com.sshakusora.waystonessable.compat.SableWaystoneCompat")
                            .getMethod("removeWaystoneTrackingPoint", ServerLevel.class,
                                    Class.forName("net.blay09.mods.waystones.api.Waystone"))
                            .invoke(null, level, waystone);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
                    TrainFunctionality.LOG.warn("[CTF] waystone hand-off: WaystonesSable's record of a recovered waystone could not be cleared", ex);
                }
            }
            try {
                be.onLoad();
            } catch (RuntimeException | LinkageError ex) {
                TrainFunctionality.LOG.warn("[CTF] waystone hand-off: a recovered waystone's onLoad threw"
                        + " - its entry moves next tick", ex);
            }
            report.append(uid).append(" at ").append(at.toShortString()).append("; ");
        }
        if (report.length() > 0) {
            TrainFunctionality.LOG.info("[CTF] waystone hand-off at a recovery: registered where they now stand: {}", report);
        }
    }

    /**
     * Removes a waystone from the list through Waystones' own paths:
     * {@code sendWaystoneRemovalToAll} tells the clients, then
     * {@code removeWaystoneFromDatabase} drops it.
     */
    private static String forget(ServerLevel level, UUID uid, Object waystone) {
        // A failed client notice is caught inside, so the database removal is still tried; only a
        // failure of that removal yields the "could NOT" line.
        try {
            Class<?> waystoneType = Class.forName("net.blay09.mods.waystones.api.Waystone");
            // Clients are told before it leaves the database; if that fails
            // they still see it until they relog.
            try {
                Class.forName("net.blay09.mods.waystones.core.WaystoneSyncManager")
                        .getMethod("sendWaystoneRemovalToAll", MinecraftServer.class, waystoneType, boolean.class)
                        .invoke(null, level.getServer(), waystone, true);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
                TrainFunctionality.LOG.warn("[CTF] waystone hand-off: clients could not be told a waystone is gone"
                        + " - they see it until they relog", ex);
            }
            Class.forName("net.blay09.mods.waystones.api.WaystonesAPI")
                    .getMethod("removeWaystoneFromDatabase", MinecraftServer.class, waystoneType)
                    .invoke(null, level.getServer(), waystone);
            return uid + ": removed from the waystone list";
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            TrainFunctionality.LOG.warn("[CTF] waystone hand-off: a waystone whose plot was deleted"
                    + " could not be removed from the list", ex);
            return uid + ": could NOT be removed (" + ex + ")";
        }
    }

    // -- about the world, not about a contraption ----------------------

    /** Whether the waystone's registered entry lies in {@code sub}, in this
     *  level's dimension. */
    static boolean pointsInto(ServerLevel level, Object waystone, SubLevel sub) {
        BlockPos registered = posOf(waystone);
        // A missing position, a missing sub-level or a dimension that cannot be read or differs
        // all answer false.
        if (registered == null || sub == null || !level.dimension().equals(dimensionOf(waystone))) {
            return false;
        }
        try {
            // Compares by identity: the entry counts only if Sable reports this very sub-level
            // object as containing it.
            return Sable.HELPER.getContaining(level, registered) == sub;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Null when the class is absent, which callers take as Waystones not being usable and return.
     */
    static Class<?> type(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    static UUID uuidOf(BlockEntity be, ServerLevel level) {
        try {
            // Reads the UUID from the block entity's saved form; any exception while saving gives
            // null.
            CompoundTag tag = be.saveWithoutMetadata(level.registryAccess());
            return tag.hasUUID("UUID") ? tag.getUUID("UUID") : null;
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    static Object waystone(ServerLevel level, UUID uid) {
        try {
            Method get = Class.forName("net.blay09.mods.waystones.api.WaystonesAPI")
                    .getMethod("getWaystone", MinecraftServer.class, UUID.class);
            Object result = get.invoke(null, level.getServer(), uid);
            // Anything but an Optional, and an empty Optional, give null.
            return result instanceof Optional<?> o ? o.orElse(null) : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    static BlockPos posOf(Object waystone) {
        if (waystone == null) {
            return null;
        }
        try {
            // getMethod finds only public methods, looked up on the waystone's runtime class.
            return (BlockPos) waystone.getClass().getMethod("getPos").invoke(waystone);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }
    private static Object dimensionOf(Object waystone) {
        try {
            return waystone.getClass().getMethod("getDimension").invoke(waystone);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }
}

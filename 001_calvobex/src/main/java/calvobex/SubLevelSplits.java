package calvobex;

import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Watches Sable for splits of sub-levels this mod owns. The callback only takes a snapshot and
 * sets a flag, and the next server tick does the claiming, re-pointing and reporting. Nothing here
 * removes a block or a sub-level.
 */
public final class SubLevelSplits {
    /** Set by {@code -Dctf.noSplitGuard=true}: splits are not watched for. */
    private static final boolean OFF = Boolean.getBoolean("ctf.noSplitGuard");

    /**
     * Set by {@code -Dctf.noSplitScope=true}: every link is checked for a bogey
     * at its plot origin whether or not its own sub-level is still there, and a
     * sub-level claimed by an absent carriage is not ruled out as a new home.
     */
    static final boolean NO_SPLIT_SCOPE = Boolean.getBoolean("ctf.noSplitScope");

    /** Set between the split callback and the next tick. */
    private static volatile boolean pending;

    private SubLevelSplits() {}

    /**
     * What is in the level before the split, so a sub-level that appears
     * afterwards can be claimed.
     */
    private static final Set<UUID> before = ConcurrentHashMap.newKeySet();
    /** The level the snapshot was taken in. */
    private static volatile Level pendingLevel;
    /** Sub-levels of this mod's seen splitting since the last tick that handled them. */
    private static final Set<UUID> splitParents = ConcurrentHashMap.newKeySet();
    /** Splits seen since the last {@link #clear()}. */
    private static final AtomicInteger splitsSeen = new AtomicInteger();
    /** Trains re-pointed at the sub-level that holds their bogeys. */
    private static int rebinds;
    /** Sub-levels that belong to no carriage. A player's build, not ours to delete. */
    private static int looseBodies;

    /** Called once. */
    public static void register() {
        // With the guard off, no listener is added, so onSplit never runs and tick leaves on its
        // first check.
        if (OFF) {
            TrainFunctionality.LOG.info("[CTF] -Dctf.noSplitGuard=true: splits will not be watched "
                    + "for, so a train CAN be split off its own tracks and the detached piece will "
                    + "be an untracked orphan.");
            return;
        }
        // LinkageError is caught as well, so a Sable without this listener hook only costs split
        // watching and not the mod's startup.
        try {
            SubLevelHeatMapManager.addSplitListener(SubLevelSplits::onSplit);
            TrainFunctionality.LOG.info("[CTF] watching for sub-level splits: if a build comes "
                    + "apart, the half holding the bogeys keeps the train and the other half is "
                    + "reported rather than silently orphaned.");
        } catch (RuntimeException | LinkageError e) {
            TrainFunctionality.LOG.warn("[CTF] could not register a split listener with Sable "
                    + "({}), so a build that comes apart will not be noticed by this mod.",
                    e.toString());
        }
    }

    /**
     * Called by Sable when a sub-level splits. Only remembers the fact; the
     * work is done in {@link #tick(ServerLevel)}.
     */
    private static void onSplit(final Level level, final BoundingBox3ic bounds,
                                final Collection<BlockPos> poses) {
        // An empty block list gives no position to find the parent sub-level from.
        if (OFF || poses.isEmpty()) {
            return;
        }
        // Only a split of a sub-level this mod owns, even one whose carriage
        // has since been released.
        final boolean mine;
        try {
            // The first block decides which sub-level split, and the rest are taken to come from
            // the same one.
            final SubLevel parent = Sable.HELPER.getContaining(level, (Vec3i) poses.iterator().next());
            // A server level uses the per-level lookup, and anything else uses the id-only
            // overload.
            mine = parent != null && (level instanceof ServerLevel server
                    ? SubLevelLinks.isOursEvenIfOrphaned(server, parent.getUniqueId())
                    : SubLevelLinks.isOursEvenIfOrphaned(parent.getUniqueId()));
            if (mine) {
                splitParents.add(parent.getUniqueId());
            }
        } catch (final RuntimeException | LinkageError e) {
            // If the parent cannot be identified, the split is dropped: no snapshot is taken and
            // pending is left as it was.
            return;
        }
        if (!mine) {
            return;
        }

        // Snapshot on the FIRST split of this tick and never after: from then on
        // the level already holds pieces with no carriage behind them, and a
        // second split would read them as "brand new" and adopt the wrong one.
        if (!pending) {
            before.clear();
            pendingLevel = level;
            try {
                final SubLevelContainer container = SubLevelContainer.getContainer(level);
                if (container != null) {
                    for (final SubLevel sub : container.getAllSubLevels()) {
                        if (sub != null) {
                            before.add(sub.getUniqueId());
                        }
                    }
                }
            } catch (final RuntimeException | LinkageError e) {
                // Without the snapshot we cannot tell a new sub-level from an
                // old one, and guessing that wrong adopts someone else's.
                before.clear();
                return;
            }
        }
        // Reached only after a snapshot has been taken, now or by an earlier split in the same
        // tick. A failed snapshot returns above, so that split never reaches tick.
        pending = true;
        // Counts across ticks and is reset only by clear().
        final int n = splitsSeen.incrementAndGet();
        TrainFunctionality.LOG.info("[CTF] a buildable train's sub-level is coming apart: {} "
                + "block(s) that no longer touch the rest are being made into a sub-level of their "
                + "own (split #{}). They stay joined to each other - Sable groups them by what "
                + "touches what - so a piece broken off in one lump falls off in one lump.",
                poses.size(), n);
    }

    /**
     * Runs on the server tick after a split was seen.
     *
     * <h4>What it does</h4>
     * <ul>
     *   <li>Claims any new sub-level as ours, so it can be recovered.</li>
     *   <li>Re-points a train whose carriage now stands on a sub-level that holds
     *       none of its bogeys, at the one that does.</li>
     *   <li>Reports sub-levels that belong to no carriage.</li>
     * </ul>
     *
     * <h4>What it deliberately does NOT do</h4>
     * <ul>
     *   <li>It does not break, delete or drop anything. The loose half is a
     *       player's build with their blocks in it.</li>
     *   <li>It does not guess. Unless exactly one sub-level qualifies as the
     *       half with the wheels, the link is left alone.</li>
     * </ul>
     */
    public static void tick(final ServerLevel level) {
        // pending is volatile because the split callback sets it and this reads it. A split after
        // the flag is cleared starts a new snapshot for the next tick.
        if (OFF || !pending || pendingLevel != level) {
            return;
        }
        pending = false;
        pendingLevel = null;

        final SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }

        // Claim whatever appeared since the snapshot.
        for (final SubLevel sub : container.getAllSubLevels()) {
            // Anything present, not removed and not in the snapshot appeared after the first split
            // of the tick, so it is claimed.
            if (sub == null || sub.isRemoved() || before.contains(sub.getUniqueId())) {
                continue;
            }
            SubLevelLinks.rememberOurs(level, sub.getUniqueId());
            TrainFunctionality.LOG.info("[CTF] the split produced sub-level {} (plot {}), which is "
                    + "now recorded as this mod's so it can be recovered. Claimed because it did "
                    + "not exist when the split began.",
                    sub.getUniqueId(),
                    originOf(sub) == null ? "unknown" : originOf(sub).toShortString());
        }
        // The snapshot is used once. The next first split rebuilds it.
        before.clear();

        // Re-point anything whose train is now somewhere other than its wheels.
        for (final SubLevelLinks.Link link : SubLevelLinks.links()) {
            // Normally only links whose sub-level split and is still present and not removed go
            // on. The instanceof also rejects a null lookup.
            final boolean own = NO_SPLIT_SCOPE
                    || (splitParents.contains(link.subLevelId)
                            && container.getSubLevel(link.subLevelId) instanceof SubLevel subLevel
                            && !subLevel.isRemoved());
            if (!own) {
                continue; // its sub-level is gone or did not split.
            }
            // A bogey block at the recorded plot origin means the carriage is still on the half
            // with its wheels.
            if (holdsABogey(level, link.plotOrigin)) {
                continue; // still where it is meant to be.
            }

            // The search is not tied to this train. Whichever single sub-level qualifies is taken.
            final SubLevel moved = findTheHalfWithTheWheels(level, container, link);
            if (moved == null) {
                TrainFunctionality.LOG.warn("[CTF] a build came apart and carriage {} no longer "
                        + "has a bogey block at its plot origin {}, and no sub-level in this level "
                        + "has one either. Its link is left alone rather than re-pointed at a "
                        + "guess - re-pointing a train at the wrong half of a build is worse than "
                        + "leaving it where it is. Please report this.",
                        link.entityId, link.plotOrigin.toShortString());
                continue;
            }
            // originOf also returns null for a null box. This check only skips the plot read when
            // there is no box.
            final BlockPos newOrigin = moved.getPlot().getBoundingBox() == null
                    ? null : originOf(moved);
            if (newOrigin == null) {
                continue;
            }
            // Only a rebind that SubLevelLinks accepts is counted and logged.
            if (SubLevelLinks.rebind(level, link.entityId, moved.getUniqueId(), newOrigin)) {
                rebinds++;
                TrainFunctionality.LOG.warn("[CTF] a build came apart and the TRAIN was the half "
                        + "Sable split off. Carriage {} has been re-pointed from sub-level {} "
                        + "(plot {}) to {} (plot {}), which is the half its bogeys are on. Sable "
                        + "keeps the BIGGEST piece (it sorts the flood-fill groups by negated size "
                        + "and takes the first), which is not the piece with the wheels on it - "
                        + "so this mod follows the wheels instead. Without this the train would "
                        + "have been left as an untracked orphan and fallen off its own tracks.",
                        link.entityId, link.subLevelId, link.plotOrigin.toShortString(),
                        moved.getUniqueId(), newOrigin.toShortString());
            }
        }

        splitParents.clear();

        // Runs on every tick that followed a split, whether or not anything was re-pointed.
        reportLooseBodies(level, container);
    }

    /** Is there a bogey block sitting at this plot origin right now. */
    private static boolean holdsABogey(final ServerLevel level, final BlockPos origin) {
        try {
            return level.getBlockState(origin).getBlock() instanceof AbstractBogeyBlock;
        } catch (final RuntimeException e) {
            // A failed read counts as no bogey. For a link, that sends it to the search, and for a
            // candidate it rules it out.
            return false;
        }
    }

    /**
     * The sub-level that now holds this train's bogeys, or {@code null} if that
     * cannot be said for certain.
     *
     * <p>"Certain" means: exactly one sub-level in the level qualifies under
     * {@link #couldBeTheHalfWithTheWheels(ServerLevel, SubLevel)}. Anything else
     * leaves the train where it is rather than putting it on a guess.
     */
    private static SubLevel findTheHalfWithTheWheels(final ServerLevel level,
            final SubLevelContainer container, final SubLevelLinks.Link link) {
        // Zero candidates give null, one gives that sub-level, and a second one returns null
        // straight away without scanning the rest.
        SubLevel best = null;
        for (final SubLevel sub : container.getAllSubLevels()) {
            if (!couldBeTheHalfWithTheWheels(level, sub)) {
                continue;
            }
            if (best == null) {
                best = sub;
            } else {
                // Ambiguous: two fragments each standing on something that looks
                // like a bogey. Choosing is a coin flip on what the train does
                // next tick.
                TrainFunctionality.LOG.warn("[CTF] after a split, more than one unclaimed sub-level "
                        + "has a bogey at its plot origin, so carriage {} is left alone rather "
                        + "than re-pointed at the wrong one.", link.entityId);
                return null;
            }
        }
        return best;
    }

    /**
     * Does THIS sub-level qualify to be a train's new home, with no reference to
     * any particular train's bogeys: it is present, has a bogey at its plot
     * origin, is linked to no carriage, is not claimed by an absent carriage,
     * and is this mod's.
     */
    static boolean couldBeTheHalfWithTheWheels(final ServerLevel level, final SubLevel sub) {
        // Every test must pass. The absent-carriage test is skipped only under NO_SPLIT_SCOPE.
        if (sub == null || sub.isRemoved()) {
            return false;
        }
        final BlockPos origin = originOf(sub);
        if (origin == null || !holdsABogey(level, origin)) {
            return false;
        }
        // Never one that is already somebody's.
        if (SubLevelLinks.linkForSubLevel(sub.getUniqueId()) != null) {
            return false;
        }
        // Nor one that an absent carriage still claims.
        if (!NO_SPLIT_SCOPE
                && Recovery.claimedByAbsentCarriage(level, sub.getUniqueId())) {
            return false;
        }
        return SubLevelLinks.isOursEvenIfOrphaned(level, sub.getUniqueId());
    }

    /** The plot origin, or {@code null} when the plot is empty or cannot be read. */
    private static BlockPos originOf(final SubLevel sub) {
        try {
            final BoundingBox3ic b = sub.getPlot().getBoundingBox();
            // maxX below minX is how an empty box shows.
            if (b == null || b.maxX() < b.minX()) {
                return null;
            }
            // The plot origin used throughout is the plot's centre block, not a box corner.
            return sub.getPlot().getCenterBlock();
        } catch (final RuntimeException e) {
            return null;
        }
    }

    /**
     * Sub-levels in this level that belong to no carriage at all.
     *
     * <p><b>This deletes nothing.</b> A builder can put blocks on a train, break
     * them off, and leave the lump sitting in the world. That lump is theirs.
     * So this counts them and says where they are, so a loose fragment does not
     * stay invisible.
     *
     * <p>It says nothing at all while there are none.
     */
    private static void reportLooseBodies(final ServerLevel level,
                                          final SubLevelContainer container) {
        // Counts only sub-levels that are present, linked to no carriage, and this mod's.
        int loose = 0;
        final StringBuilder where = new StringBuilder();
        for (final SubLevel sub : container.getAllSubLevels()) {
            if (sub == null || sub.isRemoved()) {
                continue;
            }
            if (SubLevelLinks.linkForSubLevel(sub.getUniqueId()) != null) {
                continue;
            }
            // Only this mod's sub-levels.
            if (!SubLevelLinks.isOursEvenIfOrphaned(level, sub.getUniqueId())) {
                continue;
            }
            loose++;
            final BlockPos origin = originOf(sub);
            where.append("\n    ").append(sub.getUniqueId()).append("  plot ")
                    .append(origin == null ? "unknown" : origin.toShortString());
        }
        if (loose > 0) {
            // Written only when at least one is found, so the counter keeps the last non-zero
            // count until clear().
            looseBodies = loose;
            TrainFunctionality.LOG.warn("[CTF] {} sub-level(s) in this level belong to no carriage. "
                    + "A piece broken off a buildable train becomes one of these: it keeps its own "
                    + "blocks, stays joined to itself, and is drawn wherever it was left, but "
                    + "nothing drives it. It is NOT deleted and its blocks are NOT dropped - it is "
                    + "a player's build. Listed so it can be found instead of being invisible:{}",
                    loose, where);
        }
    }

    // ---------- evidence ----------

    /** Splits seen. */
    public static int splitsSeen() { return splitsSeen.get(); }
    /** Trains re-pointed at the piece with the wheels on it. */
    public static int rebinds() { return rebinds; }
    /** Sub-levels that belong to no carriage. */
    public static int looseBodies() { return looseBodies; }

    /** Resets the pending flag and the counters. */
    public static void clear() {
        // before is not cleared here. The next first split rebuilds it.
        pending = false;
        pendingLevel = null;
        splitParents.clear();
        splitsSeen.set(0);
        rebinds = 0;
        looseBodies = 0;
    }
}

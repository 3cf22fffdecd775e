package calvobex;

import com.simibubi.create.api.contraption.BlockMovementChecks;
import com.simibubi.create.content.contraptions.StructureTransform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Last-resort recovery of a stranded sub-level: one that no carriage is following.
 *
 *   every block from the piece goes down into the world as an ordinary block, with the block-entity data it had;
 *   the superglue is re-created over the placed piece when it holds a bogey;
 *   the sub-level is removed.
 *
 * Once the blocks are in the world they cling to nothing, and nothing protects them.
 */
public final class Recovery {

    /**
     * The blocks field is the number of non-air, non-fire blocks read. drawnAt is null when the
     * world position cannot be worked out.
     */
    public record Orphan(UUID subLevelId, BlockPos plotOrigin, int blocks, boolean hasBogeys, Vec3 drawnAt) {}

    /**
     * The stranded sub-levels that this mod can recognise as its own and that no carriage is following.
     */
    public static List<Orphan> orphans(ServerLevel level) {
        List<Orphan> out = new ArrayList<>();
        dev.ryanhcode.sable.api.sublevel.SubLevelContainer container =
                dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
        if (container == null) return out;
        for (dev.ryanhcode.sable.sublevel.SubLevel sub : container.getAllSubLevels()) {
            // Removed or non-server sub-levels are never listed.
            if (!(sub instanceof dev.ryanhcode.sable.sublevel.ServerSubLevel server) || server.isRemoved()) continue;
            if (SubLevelLinks.linkForSubLevel(server.getUniqueId()) != null) continue;
            if (claimedByAbsentCarriage(level, server.getUniqueId())) continue; // an out-of-range carriage still owns it
            if (!SubLevelLinks.isOursEvenIfOrphaned(level, server.getUniqueId())) continue;
            Map<BlockPos, Held> held = read(level, server);
            BlockPos origin = originOf(server);
            // The bogey test looks at the states as read, before any turn is applied.
            boolean bogeys = held.values().stream().anyMatch(h -> h.state().getBlock() instanceof com.simibubi.create.content.trains.bogey.AbstractBogeyBlock);
            out.add(new Orphan(server.getUniqueId(), origin, held.size(), bogeys, drawnAt(server, origin)));
        }
        return out;
    }

    /** The given live sub-level described as an orphan, whatever its ownership; null when there is none. */
    public static Orphan describe(ServerLevel level, UUID subLevelId) {
        dev.ryanhcode.sable.api.sublevel.SubLevelContainer container =
                dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
        dev.ryanhcode.sable.sublevel.SubLevel sub = container == null ? null : container.getSubLevel(subLevelId);
        // Unlike orphans(), this ignores links, claims and ownership. It only requires a live
        // server sub-level.
        if (!(sub instanceof dev.ryanhcode.sable.sublevel.ServerSubLevel server) || server.isRemoved()) return null;
        Map<BlockPos, Held> held = read(level, server);
        BlockPos origin = originOf(server);
        boolean bogeys = held.values().stream().anyMatch(h -> h.state().getBlock() instanceof com.simibubi.create.content.trains.bogey.AbstractBogeyBlock);
        return new Orphan(subLevelId, origin, held.size(), bogeys, drawnAt(server, origin));
    }

    // Where the piece is actually standing in the world. Computing it may throw, and that must not take the listing
    // down with it; a result that is not finite or lies beyond any plausible world position is treated as unknown.
    private static Vec3 drawnAt(dev.ryanhcode.sable.sublevel.ServerSubLevel sub, BlockPos origin) {
        if (origin == null) return null;
        try {
            Vec3 at = sub.logicalPose().transformPosition(Vec3.atCenterOf(origin));
            boolean finite = Double.isFinite(at.x) && Double.isFinite(at.y) && Double.isFinite(at.z);
            // Positions beyond 30,000,000 horizontally or 4096 vertically, or any non-finite
            // coordinate, are reported as null, the same as an unknown origin.
            if (!finite || Math.abs(at.x) > 30_000_000 || Math.abs(at.z) > 30_000_000 || Math.abs(at.y) > 4096) return null;
            return at;
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** Sub-levels no carriage is following and that this mod cannot vouch for as its own. */
    public static List<Orphan> unvouchable(ServerLevel level) {
        List<Orphan> out = new ArrayList<>();
        dev.ryanhcode.sable.api.sublevel.SubLevelContainer container =
                dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
        if (container == null) return out;
        for (dev.ryanhcode.sable.sublevel.SubLevel sub : container.getAllSubLevels()) {
            // This applies the same filters as orphans() with the ownership test inverted, so the
            // two lists never share an entry.
            if (!(sub instanceof dev.ryanhcode.sable.sublevel.ServerSubLevel server) || server.isRemoved()) continue;
            if (SubLevelLinks.linkForSubLevel(server.getUniqueId()) != null) continue;
            if (claimedByAbsentCarriage(level, server.getUniqueId())) continue;
            if (SubLevelLinks.isOursEvenIfOrphaned(level, server.getUniqueId())) continue;
            Map<BlockPos, Held> held = read(level, server);
            BlockPos origin = originOf(server);
            boolean bogeys = held.values().stream().anyMatch(h -> h.state().getBlock() instanceof com.simibubi.create.content.trains.bogey.AbstractBogeyBlock);
            out.add(new Orphan(server.getUniqueId(), origin, held.size(), bogeys, drawnAt(server, origin)));
        }
        return out;
    }

    /** A block state and its block-entity data, as read out of the plot. */
    record Held(BlockState state, net.minecraft.nbt.CompoundTag nbt) {}

    static final String OUTSIDE_WORLD = "outside what this world can hold";
    /** The one outcome that is neither done nor refused. */
    static final String PARTLY = "partly:";
    /** Negative control: skips the build-height check. */
    private static final boolean NO_BUILD_HEIGHT_GUARD = Boolean.getBoolean("ctf.noBuildHeightGuard");
    /** Negative control: keeps fire blocks when reading a plot. */
    private static final boolean NO_FIRE_SKIP = Boolean.getBoolean("ctf.noFireSkip");

    /**
     * Does someone still hold this vehicle, even though its carriage is not here.
     *
     * A carriage outside simulation rejoins its train once it is back in range. Putting the plot down into the world
     * now would leave the build existing twice.
     */
    static final boolean NO_CLAIM_GUARD = Boolean.getBoolean("ctf.noClaimGuard");

    /**
     * When the ctf.noClaimGuard property is set, this is always false.
     */
    static boolean claimedByAbsentCarriage(ServerLevel level, UUID subLevelId) {
        return !NO_CLAIM_GUARD && LinkRegistry.claimedBy(level, subLevelId) != null;
    }

    /** The live server sub-level with this id, or null. */
    static dev.ryanhcode.sable.sublevel.ServerSubLevel subLevelFor(ServerLevel level, UUID subLevelId) {
        dev.ryanhcode.sable.api.sublevel.SubLevelContainer container =
                dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
        dev.ryanhcode.sable.sublevel.SubLevel sub = container == null ? null : container.getSubLevel(subLevelId);
        return (sub instanceof dev.ryanhcode.sable.sublevel.ServerSubLevel server && !server.isRemoved()) ? server : null;
    }

    /** Recovers a piece this mod can vouch for, with its plot origin placed at {@code where}. */
    public static String recover(ServerLevel level, UUID subLevelId, BlockPos where) {
        return recover(level, subLevelId, where, false);
    }

    /** With {@code force}, a piece this mod cannot vouch for is recovered on the operator's word. */
    public static String recover(ServerLevel level, UUID subLevelId, BlockPos where, boolean force) {
        return recover(level, subLevelId, where, force, null);
    }

    /**
     * Where a block is supposed to stand once the plot has been put down, turned or not.
     */
    static BlockPos worldPosOf(BlockPos base, BlockPos local, Rotation turn) {
        // The local offset is turned about the plot origin, then added to the base. With local
        // (1,0,2) turned CLOCKWISE_90, the offset becomes (-2,0,1), so base (10,64,10) gives
        // (8,64,11).
        return base.offset(turned(local, turn));
    }

    static BlockPos turned(BlockPos local, Rotation turn) {
        return turn == null || turn == Rotation.NONE ? local : local.rotate(turn);
    }

    /**
     * Where the piece goes, for a given turn, so that the anchor lands on {@code where}.
     */
    static BlockPos baseFor(BlockPos where, BlockPos anchorLocal, Rotation turn) {
        // Chooses the base so that worldPosOf(base, anchorLocal, turn) lands exactly on where.
        // With anchor (1,0,2), no turn and where (100,70,100), the base is (99,70,98). With a null
        // anchor the plot origin itself lands on where.
        return anchorLocal == null ? where : where.subtract(turned(anchorLocal, turn));
    }

    /** The transform for the turn, or null for nothing turning at all. */
    static StructureTransform transformFor(Rotation turn) {
        // The pivot is BlockPos.ZERO about the Y axis with no mirror, matching the offsets that
        // turned() produces. Null means states are used as read.
        return turn == null || turn == Rotation.NONE
                ? null : new StructureTransform(BlockPos.ZERO, Direction.Axis.Y, turn, Mirror.NONE);
    }

    /**
     * @param anchorLocal the plot-local block that is to land on {@code where}; null to place the plot origin there.
     * @param turn        how to turn the piece about the vertical axis.
     */
    public static String recover(ServerLevel level, UUID subLevelId, BlockPos where, boolean force, BlockPos anchorLocal) {
        return recover(level, subLevelId, where, force, anchorLocal, Rotation.NONE);
    }

    /**
     * Every refusal returns before the first setBlock, so the world is unchanged. Only the PARTLY
     * outcome and full success leave blocks in the world.
     */
    public static String recover(ServerLevel level, UUID subLevelId, BlockPos where, boolean force, BlockPos anchorLocal, Rotation turn) {
        dev.ryanhcode.sable.api.sublevel.SubLevelContainer container =
                dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
        dev.ryanhcode.sable.sublevel.SubLevel sub = container == null ? null : container.getSubLevel(subLevelId);
        if (!(sub instanceof dev.ryanhcode.sable.sublevel.ServerSubLevel server) || server.isRemoved()) {
            return "refused: there is no loaded sub-level " + subLevelId + " in this level";
        }

        // Pulling blocks out of a plot that a live carriage is still using would leave that carriage empty.
        if (SubLevelLinks.linkForSubLevel(subLevelId) != null) {
            return "refused: sub-level " + subLevelId + " belongs to a carriage that is using it right now. This tool "
                    + "only recovers builds that no train is following - take the train apart at a station instead.";
        }
        // A carriage that is merely out of range still owns its piece; recovering it would duplicate the build.
        if (claimedByAbsentCarriage(level, subLevelId)) {
            return "refused: sub-level " + subLevelId + " belongs to a train whose carriage is out of range "
                    + "right now. It is not stranded - it rejoins its train when the carriage comes back - "
                    + "and recovering it would leave the build existing twice. Go to the train instead.";
        }

        // Force bypasses only this ownership test. The live-link and absent-carriage refusals
        // above still apply.
        if (!force && !SubLevelLinks.isOursEvenIfOrphaned(level, subLevelId)) {
            // Not provably ours: it may be another mod's vehicle, so taking it out is a decision for somebody who
            // has looked at it.
            return "refused: sub-level " + subLevelId + " is not one this mod can vouch for. Either it belongs to another "
                    + "mod - a ship, a contraption - or it was stranded by a build older than the one that started "
                    + "tracking this. Run /ctf stranded to see the ones it is sure about. If you have LOOKED at this one "
                    + "and know it is a piece of a train, add 'confirm': /ctf recover " + subLevelId + " confirm";
        }
        if (force && !SubLevelLinks.isOursEvenIfOrphaned(level, subLevelId)) {
            TrainFunctionality.LOG.warn("[CTF] RECOVERY | an operator confirmed sub-level {} by hand. This mod did NOT make it and cannot tell whether it is a piece of a train or another mod's vehicle - it is being recovered on their word alone.", subLevelId);
        }

        // Stop the piece's contraptions before anything is read or moved.
        DeckContraptions.stopAll(level, server);

        // Everything that will go into the world is read before the first block is put there.
        Map<BlockPos, Held> held = read(level, server);
        // This is also reached when the plot has no origin or an empty bounding box, since read
        // returns an empty map then.
        if (held.isEmpty()) {
            return "refused: sub-level " + subLevelId + " holds no blocks, so there is nothing to recover";
        }
        BlockPos plotOrigin = originOf(server);
        for (Map.Entry<BlockPos, Held> entry : held.entrySet()) {
            if (entry.getValue().nbt() == null && plotOrigin != null
                    && level.getBlockEntity(plotOrigin.offset(entry.getKey())) != null) {
                return "refused: the data of " + entry.getValue().state().getBlock().getName().getString()
                        + " at plot offset " + entry.getKey().toShortString()
                        + " could not be saved, so it would land empty. Nothing has been moved.";
            }
        }

        // A null turn is treated as no turn.
        final Rotation turnBy = turn == null ? Rotation.NONE : turn;
        BlockPos base = baseFor(where, anchorLocal, turnBy);
        StructureTransform transform = transformFor(turnBy);
        // Every state is turned here, before the world is touched, so a state that cannot be turned refuses the whole
        // placement before anything is stamped.
        Map<BlockPos, BlockState> stateFor = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, Held> entry : held.entrySet()) {
            BlockState original = entry.getValue().state();
            try {
                // Turning every state up front means one failure refuses the whole piece before
                // the world is touched.
                stateFor.put(entry.getKey(), transform == null ? original : transform.apply(original));
            } catch (RuntimeException | LinkageError e) {
                TrainFunctionality.LOG.warn("[CTF] RECOVERY | could not turn {} at plot offset {} by {} ({}); refusing the whole placement so nothing is half-stamped.", original, entry.getKey().toShortString(), turnBy, e.toString());
                return "refused: " + original.getBlock().getName().getString() + " in this piece could not be turned to face along the run. Nothing has been moved.";
            }
        }

        // Check the whole piece fits and put none of it down until it is known to.
        List<BlockPos> blocked = new ArrayList<>();
        List<BlockPos> outside = new ArrayList<>();
        // The counts hold the full totals, while the lists keep at most 8 positions each for the
        // message.
        int blockedCount = 0;
        int outsideCount = 0;
        for (BlockPos local : held.keySet()) {
            BlockPos target = worldPosOf(base, local, turnBy);
            // Only this level can say where its build height ends, so ask it and refuse cleanly when the answer is no.
            if (!NO_BUILD_HEIGHT_GUARD && level.isOutsideBuildHeight(target)) {
                outsideCount++;
                if (outside.size() < 8) outside.add(target);
                // A position outside the build height is not also tested for replaceability, so it
                // is counted only once.
                continue;
            }
            // Anything not replaceable at the target counts as in the way, whatever it is.
            if (!level.getBlockState(target).canBeReplaced()) {
                blockedCount++;
                if (blocked.size() < 8) blocked.add(target);
            }
        }
        // Outside-height refusal is reported before blocked positions. Both refusals return before
        // any block has been set.
        if (!outside.isEmpty()) {
            StringBuilder names = new StringBuilder();
            for (BlockPos at : outside) {
                names.append("\n    ").append(at.toShortString());
            }
            return "refused: " + outsideCount + " of this piece's " + held.size() + " block(s) would land outside "
                    + "what this world can hold - it runs from Y " + level.getMinBuildHeight()
                    + " to Y " + (level.getMaxBuildHeight() - 1) + ". Nothing has been moved. Stand somewhere "
                    + "with more room above and below you and try again. The first few outside:" + names;
        }
        if (!blocked.isEmpty()) {
            StringBuilder names = new StringBuilder();
            for (BlockPos at : blocked) {
                names.append("\n    ").append(at.toShortString()).append("  ").append(level.getBlockState(at).getBlock().getName().getString());
            }
            return "refused: " + blockedCount + " of this piece's " + held.size() + " block(s) would land "
                    + "where something already is. Nothing has been moved. Stand somewhere clear and "
                    + "try again. The first few in the way:" + names;
        }

        int placed = 0;
        int missed = 0;
        // Two passes: everything that is not brittle goes down first, then the brittle blocks, so they have
        // something to hold onto when they are set.
        BlockPos placedMin = null;
        BlockPos placedMax = null;
        List<BlockPos> placedBogeys = new ArrayList<>();
        List<BlockPos> missedAt = new ArrayList<>();
        List<BlockPos> missedLocal = new ArrayList<>();
        // Each entry passes the brittle filter in exactly one of the two passes, so every block is
        // attempted once. Non-brittle blocks go first, then brittle ones.
        for (boolean brittlePass : new boolean[]{false, true}) {
            for (Map.Entry<BlockPos, Held> entry : held.entrySet()) {
            Held h = entry.getValue();
            BlockState state = stateFor.get(entry.getKey());
            if (BlockMovementChecks.isBrittle(state) != brittlePass) continue;
            BlockPos target = worldPosOf(base, entry.getKey(), turnBy);
            // Flag 3 updates the neighbours and sends the change to clients.
            level.setBlock(target, state, 3);
            // Only the block type is compared, not the full state, so a write that lands with
            // different properties still counts as placed.
            if (!level.getBlockState(target).is(state.getBlock())) {
                // Something vetoed the write. Count it, and let it decide whether the plot survives.
                missed++;
                if (missedAt.size() < 8) { missedAt.add(target); missedLocal.add(entry.getKey()); }
                continue;
            }
            if (h.nbt() != null) {
                net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(target);
                if (be != null) {
                    // The stored tag is copied so a retry after a partial placement still starts
                    // from the plot's data. The position written into it is the new one, not the
                    // plot's.
                    net.minecraft.nbt.CompoundTag tag = h.nbt().copy();
                    tag.putInt("x", target.getX());
                    tag.putInt("y", target.getY());
                    tag.putInt("z", target.getZ());
                    try {
                        be.loadWithComponents(tag, level.registryAccess());
                    } catch (RuntimeException e) {
                        TrainFunctionality.LOG.info("[CTF] recovery: block entity at {} would not take its data back ({}); the block is there but empty.", target, e.toString());
                    }
                }
            }
            // The block entity is turned after its data has been loaded, so the restored data is
            // what gets turned. A failure leaves the block turned and its data unturned.
            if (transform != null) {
                net.minecraft.world.level.block.entity.BlockEntity turnedBe = level.getBlockEntity(target);
                if (turnedBe != null) {
                    try {
                        transform.apply(turnedBe);
                    } catch (RuntimeException | LinkageError e) {
                        // One entity that would not turn is loud enough to log, not a reason to undo the rest.
                        TrainFunctionality.LOG.warn("[CTF] recovery: the block entity at {} would not be turned ({}); the block stands, turned, with its data as it was in the plot.", target, e.toString());
                    }
                }
            }
            placed++;
            // The box spans only the blocks that actually went in. It stays null when nothing did.
            placedMin = placedMin == null ? target : new BlockPos(Math.min(placedMin.getX(), target.getX()), Math.min(placedMin.getY(), target.getY()), Math.min(placedMin.getZ(), target.getZ()));
            placedMax = placedMax == null ? target : new BlockPos(Math.max(placedMax.getX(), target.getX()), Math.max(placedMax.getY(), target.getY()), Math.max(placedMax.getZ(), target.getZ()));
            if (state.getBlock() instanceof com.simibubi.create.content.trains.bogey.AbstractBogeyBlock) placedBogeys.add(target);
            }
        }

        // Once any write has been refused, the sub-level is neither glued nor removed. Blocks that
        // did land stay in the world, so the build now exists in two partial copies.
        if (missed > 0) {
            // The plot stays, and so does everything in it, so nothing is lost. Say how much did go in.
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < missedAt.size(); i++) {
                BlockPos at = missedAt.get(i);
                Held wanted = held.get(missedLocal.get(i));
                names.append("\n    ").append(at.toShortString())
                        .append("  wanted ").append(wanted == null ? "?" : wanted.state().getBlock().getName().getString())
                        .append(", found ").append(level.getBlockState(at).getBlock().getName().getString());
            }
            // The refusals above moved nothing; here some blocks may already stand in the world, so say which it is.
            String duplicate = placed == 0 ? " Nothing at all went in, so there is nothing to clear up."
                    : " The " + placed + " that did land are standing in the world as well, so there are two partial "
                    + "copies now: break the ones you do not want before trying again.";
            TrainFunctionality.LOG.warn("[CTF] RECOVERY PARTLY | stranded sub-level {} at {}: {} block(s) went in and {} would not. The sub-level has been LEFT ALONE, so nothing is lost and the piece can be recovered again once whatever refused the write is out of the way.{} Negative control: -Dctf.noBuildHeightGuard=true.{}", subLevelId, where.toShortString(), placed, missed, duplicate, names);
            return PARTLY + " put " + placed + " of " + held.size() + " block(s) down at " + where.toShortString()
                    + ", and " + missed + " would not go in. The piece has been LEFT where it was, so nothing is lost."
                    + duplicate + " Try again somewhere with more room above and below you." + names;
        }

        // The superglue, once, after the blocks, over the whole placed piece.
        int glued = 0;
        // The glue is attempted only when at least one bogey went down.
        if (!NO_GLUE && placedBogeys != null && !placedBogeys.isEmpty()) {
            glued = glueOver(level, placedMin, placedMax, placedBogeys);
        }

        try {
            // This runs before the removal so subLevelFor can still find the live sub-level. A
            // failure here is logged and the recovery carries on.
            WaystoneHandoff.landedAfterRecovery(level, subLevelFor(level, subLevelId), placedMin, placedMax);
        } catch (RuntimeException | LinkageError e) {
            TrainFunctionality.LOG.warn("[CTF] the waystone hand-off at a recovery failed, the recovery itself is unaffected", e);
        }
        // Removal comes last and is reached only when every block went in, so the plot is never
        // emptied while part of it is still missing from the world.
        SubLevelLinks.removeSubLevel(level, subLevelId, null);

        String line = "recovered " + placed + " block(s) from stranded sub-level " + subLevelId
                + " into the world at " + where.toShortString()
                + (turnBy == Rotation.NONE ? "" : ", turned " + RerailMaths.describe(turnBy))
                + ", and removed the empty sub-level"
                + (glued > 0
                   ? ", with one superglue box re-created over it covering " + glued + " bogey(s) - "
                     + "so Create can see the deck as attached to the bogey when this is assembled"
                   : (placedBogeys.isEmpty() ? " (no bogey in it, so no glue: this is salvage, not a train)"
                                             : " WITHOUT glue, so Create would capture only its bogey - see the warning above"));
        TrainFunctionality.LOG.warn("[CTF] RECOVERY | {}. This is the last-resort path: those blocks were in a plot no carriage was following, which nothing else in this mod would ever have visited. If they were a train, they can be assembled again from a station now that they are standing in the world.", line);
        return line;
    }

    /** Negative control: skips re-creating the glue. */
    private static final boolean NO_GLUE = Boolean.getBoolean("ctf.noGlue");

    /**
     * Re-create one superglue box spanning {@code min} to {@code max}.
     *
     * Returns how many bogeys fit in the box, so a wrong box announces itself; a box covering none is not added.
     */
    private static int glueOver(ServerLevel level, BlockPos min, BlockPos max, List<BlockPos> bogeys) {
        // Null bounds mean no block was placed, so there is nothing to span.
        if (min == null || max == null) return 0;
        try {
            com.simibubi.create.content.contraptions.glue.SuperGlueEntity glue =
                    new com.simibubi.create.content.contraptions.glue.SuperGlueEntity(
                            level, com.simibubi.create.content.contraptions.glue.SuperGlueEntity.span(min, max));
            int covered = 0;
            // Only bogeys inside the box are counted. A result of zero is the signal that the box
            // is wrong.
            for (BlockPos b : bogeys) if (glue.contains(b)) covered++;
            if (covered == 0) {
                // A box that covers no bogey would not make the deck count as attached. Say so, and add nothing.
                TrainFunctionality.LOG.warn("[CTF] recovery: the glue box spanning {} to {} covers NONE of the piece's {} bogey(s), so it would not make the deck count as attached. Not adding it - the piece is recovered and standing, but it will not assemble until this is understood.", min.toShortString(), max.toShortString(), bogeys.size());
                return 0;
            }
            // The entity is added only when it covers at least one bogey.
            level.addFreshEntity(glue);
            return covered;
        } catch (RuntimeException | LinkageError e) {
            // A missing glue box degrades the result, never the recovery above it: the piece is in the world now.
            TrainFunctionality.LOG.warn("[CTF] recovery: could not re-create the superglue ({}). The piece is recovered and standing in the world, but Create will capture only its bogey if you try to assemble it.", e.toString());
            return 0;
        }
    }

    /** Position relative to the plot's centre block -> what stood there, tile data copied out so it outlives the entity it came from. */
    static Map<BlockPos, Held> read(ServerLevel level, dev.ryanhcode.sable.sublevel.ServerSubLevel sub) {
        // Keys are offsets from the plot's centre block. A block at (1002,65,999) with centre
        // (1000,64,1000) becomes (2,1,-1). Iteration runs x, then y, then z, ascending.
        Map<BlockPos, Held> out = new LinkedHashMap<>();
        BlockPos origin = originOf(sub);
        // With no origin, and so no frame for the offsets, the piece reads as empty.
        if (origin == null) return out;
        dev.ryanhcode.sable.companion.math.BoundingBox3ic box = sub.getPlot().getBoundingBox();
        // A box whose max is below its min holds no blocks.
        if (box == null || box.maxX() < box.minX()) return out;

        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    at.set(x, y, z);
                    BlockState state = level.getBlockState(at);
                    if (state.isAir()) continue;
                    // Fire is left behind unless the negative control says otherwise.
                    if (!NO_FIRE_SKIP && state.getBlock() instanceof net.minecraft.world.level.block.BaseFireBlock) continue;
                    state = SubLevelLinks.fobLit(state, false);
                    net.minecraft.nbt.CompoundTag nbt = null;
                    net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(at);
                    if (be != null) {
                        try {
                            // The tag is saved without the id and position. The position is
                            // written back at placement.
                            nbt = be.saveWithoutMetadata(level.registryAccess());
                        } catch (RuntimeException e) {
                            // A block whose data fails to save is kept, with null data; recover
                            // refuses a piece that holds one.
                            TrainFunctionality.LOG.warn("[CTF] recovery: block entity at {} would not save its data", at.toShortString(), e);
                            nbt = null; // keep the block even if its tile data will not serialise
                        }
                    }
                    out.put(new BlockPos(x - origin.getX(), y - origin.getY(), z - origin.getZ()), new Held(state, nbt));
                }
            }
        }
        return out;
    }

    private static BlockPos originOf(dev.ryanhcode.sable.sublevel.SubLevel sub) {
        try {
            dev.ryanhcode.sable.sublevel.plot.LevelPlot plot = sub.getPlot();
            // Null when there is no plot, no centre block, or the lookup throws.
            return plot == null ? null : plot.getCenterBlock();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Recovery() {}
}

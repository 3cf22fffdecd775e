/*
 * After a carriage is taken apart, this compares each block the contraption carried with what the
 * world now holds at that block's world position. Blocks that did not land are sorted from blocks
 * that landed but fail Create's movement checks, and the second group is split again by whether a
 * waystone spot brings them back aboard. The result is stored as the latest Report, logged in
 * full, and summed up in one yellow chat line for nearby players, with a repeat of the same line
 * held back for a while. Other code fills KEPT before check runs, and check empties it.
 */
package calvobex;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.api.contraption.BlockMovementChecks;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.StructureTransform;
import com.simibubi.create.infrastructure.config.AllConfigs;

import calvobex.mixin.ContraptionEntityTransformInvoker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class LeftBehind {

    private LeftBehind() {}

    /**
     * Radius in blocks, compared squared against distanceToSqr, so 64 gives a limit of 4096.
     */
    private static final double TELL_WITHIN = 64.0D;

    /** Set -Dctf.noKeepShapedBlocks to turn keeping shaped blocks off. */
    static final boolean NO_KEEP_SHAPED = Boolean.getBoolean("ctf.noKeepShapedBlocks");

    /** True for a carriage that is linked to a sub-level, unless switched off. */
    public static boolean keepsShapedBlocks(final AbstractContraptionEntity carriage) {
        // A null carriage gives false, and both switches are read once when the class loads, so
        // they must be set before start.
        return !NO_KEEP_SHAPED && carriage != null
                && SubLevelLinks.linkFor(carriage.getUUID()) != null;
    }

    /** Set -Dctf.noQuietClear to turn quiet clearing off. */
    static final boolean NO_QUIET_CLEAR = Boolean.getBoolean("ctf.noQuietClear");

    /**
     * Quiet clearing needs kept shaped blocks, so turning off keeping also turns off quiet
     * clearing, even without ctf.noQuietClear.
     */
    public static boolean clearsQuietly(final AbstractContraptionEntity carriage) {
        return !NO_QUIET_CLEAR && keepsShapedBlocks(carriage);
    }

    /**
     * Volatile so a reader on another thread sees the newest report; it is replaced on every check
     * that gets past the early returns, even by an empty one.
     */
    static volatile Report last;

    /** Blocks noted as kept; drained by check. */
    public static final List<Block> KEPT = new ArrayList<>();

    public static int brokenOnRecheck;

    public static int quietClears;

    /**
     * The string lists carry detail for the log, and the maps count per block in first-seen order
     * for chat.
     */
    public record Report(
            List<String> notPutDown,
            List<String> staysBehind,
            Map<Block, Integer> notPutDownBlocks,
            Map<Block, Integer> staysBehindBlocks,
            List<Block> kept) {

        /**
         * Kept and the maps are ignored here; every add to a list is paired with a merge into its
         * map, so the maps are empty whenever the lists are.
         */
        boolean isEmpty() {
            return notPutDown.isEmpty() && staysBehind.isEmpty();
        }
    }

    /**
     * Nothing happens off the server thread, and KEPT is left as is. Past that point, KEPT is
     * copied and cleared before the null and disassembled returns, so noted blocks are dropped
     * even when no report is made.
     */
    static void check(final ServerLevel level, final AbstractContraptionEntity carriage) {
        if (!ServerThread.here(level, "the take-apart report")) return;
        final List<Block> kept = List.copyOf(KEPT);
        KEPT.clear();
        if (carriage.getContraption() == null) return;
        // When Create placed nothing, every block would count as missing, so this returns and
        // keeps the previous report.
        if (!carriage.getContraption().disassembled) {
            TrainFunctionality.LOG.warn(
                    "[CTF] take-apart of carriage {}: Create placed none of its blocks (the carriage"
                            + " was not alive when it was taken apart), so there is nothing to report",
                    carriage.getUUID());
            return;
        }
        // The carriage's own structure transform maps each contraption-local position to its world
        // position.
        final StructureTransform transform =
                ((ContraptionEntityTransformInvoker) carriage).ctf$makeStructureTransform();
        final List<String> notPutDown = new ArrayList<>();
        final List<String> staysBehind = new ArrayList<>();
        final Map<Block, Integer> notPutDownBlocks = new LinkedHashMap<>();
        final Map<Block, Integer> staysBehindBlocks = new LinkedHashMap<>();
        // Blocks that stay behind, split by whether a recorded spot brings them back aboard.
        final Map<Block, Integer> refused = new LinkedHashMap<>();
        final Map<Block, Integer> ridesAgain = new LinkedHashMap<>();
        for (final StructureTemplate.StructureBlockInfo info :
                carriage.getContraption().getBlocks().values()) {
            final BlockPos at = transform.apply(info.pos());
            // Unloaded spots are counted in neither list, so the report can come out short.
            if (!level.isLoaded(at)) continue;
            final Block block = info.state().getBlock();
            final BlockState there = level.getBlockState(at);
            // A carried shaft that is now a powered shaft in the world still counts as placed.
            final boolean swappedShaft =
                    AllBlocks.SHAFT.has(info.state()) && AllBlocks.POWERED_SHAFT.has(there);
            // A carried shaft found as a powered shaft gives swappedShaft true and goes on to the
            // movement checks, still counted under the shaft block.
            if (!there.is(block) && !swappedShaft) {
                notPutDown.add(info.pos().toShortString() + " " + info.state() + " (the world holds "
                        + there + " at " + at.toShortString() + ")");
                notPutDownBlocks.merge(block, 1, Integer::sum);
                continue;
            }
            // Blocks that fail Create's own movement checks are not taken back at the next assembly.
            if (BlockMovementChecks.isMovementAllowed(there, level, at)
                    && BlockMovementChecks.isMovementNecessary(there, level, at)) continue;
            // This line uses the world position and world state, while notPutDown lines use the
            // local position plus both states.
            staysBehind.add(at.toShortString() + " " + there);
            staysBehindBlocks.merge(block, 1, Integer::sum);
            (WaystoneRides.isRecordedAt(level, at) ? ridesAgain : refused)
                    .merge(block, 1, Integer::sum);
        }
        // The log keeps the per-block detail; chat only names the blocks.
        final Report report =
                new Report(notPutDown, staysBehind, notPutDownBlocks, staysBehindBlocks, kept);
        // The report is stored before the empty check, so a clean take-apart replaces an older
        // report.
        last = report;
        if (report.isEmpty()) return;
        TrainFunctionality.LOG.info(
                "[CTF] take-apart of carriage {}: {} block(s) did not land in the world {} | {} block(s)"
                        + " Create will NOT take back at the next assembly (its own rule - a plain Create"
                        + " train cannot carry them) {}",
                carriage.getUUID(),
                notPutDown.size(), notPutDown,
                staysBehind.size(), staysBehind);
        // Chat lines in order: refused by Create, goes back aboard at this station, did not land as built.
        final MutableComponent said = Component.literal("");
        if (!refused.isEmpty()) {
            said.append(Component.literal("Create won't take these back onto the train: ")).append(names(refused));
        }
        if (!ridesAgain.isEmpty()) {
            said.append(Component.literal((refused.isEmpty() ? "" : ". ")
                    + "Goes back aboard when you reassemble the train at this station: ")).append(names(ridesAgain));
        }
        if (!notPutDownBlocks.isEmpty()) {
            // staysBehindBlocks is the sum of refused and ridesAgain, so the separator appears
            // exactly when an earlier part was written.
            if (!staysBehindBlocks.isEmpty()) said.append(Component.literal(". "));
            final boolean deletes = AllConfigs.server().kinetics.noDropWhenContraptionReplaceBlocks.get();
            said.append(Component.literal("Didn't land as built"
                            + (deletes ? "" : " (look for dropped items)") + ": "))
                    .append(names(notPutDownBlocks));
        }
        said.withStyle(ChatFormatting.YELLOW);
        // The flattened text is the key for spotting repeats per player.
        final String text = said.getString();
        final long now = level.getGameTime();
        for (final ServerPlayer player : level.players()) {
            if (player.distanceToSqr(carriage.position()) > TELL_WITHIN * TELL_WITHIN) continue;
            final UUID id = player.getUUID();
            // A carriage taken apart repeatedly must not spam the same line every time.
            final Long at = LAST_SAID_AT.get(id);
            // Worked numbers: the same text was said at tick 1000. At tick 5000, 4000 < 12000, so
            // it is skipped; at tick 14000, it is said again. Different text is always said.
            if (text.equals(LAST_SAID.get(id)) && at != null && now - at < SAY_AGAIN_AFTER) continue;
            // These are updated only when a message goes out, so the wait counts from the last
            // delivery.
            LAST_SAID.put(id, text);
            LAST_SAID_AT.put(id, now);
            player.displayClientMessage(said, false);
        }
    }

    /** Silence to hear again: a repeat more than this long after the last one is said anyway. */
    private static final long SAY_AGAIN_AFTER = 12000L;

    /** Per player: what was last said to them, and when. */
    private static final Map<UUID, String> LAST_SAID = new HashMap<>();
    /**
     * Keyed by player UUID and kept for the life of the class, across every carriage.
     */
    private static final Map<UUID, Long> LAST_SAID_AT = new HashMap<>();

    /** "name, name xN". */
    private static MutableComponent names(final Map<Block, Integer> blocks) {
        final MutableComponent list = Component.literal("");
        boolean first = true;
        for (final Map.Entry<Block, Integer> e : blocks.entrySet()) {
            if (!first) list.append(Component.literal(", "));
            first = false;
            list.append(e.getKey().getName());
            // Entries are joined in map order, with a count only above one: shaft=3 and cogwheel=1
            // give "Shaft x3, Cogwheel".
            if (e.getValue() > 1) list.append(Component.literal(" x" + e.getValue()));
        }
        return list;
    }
}

package calvobex;

import com.simibubi.create.AllItems;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Lets a player holding a wrench pick up a stranded piece of a train - a sub-level of ours that no live train owns -
 * and put it back down, either where they click or, with a station in assembly mode, on its assembly run.
 */
public final class StrandedWrench {

    /** {@code -Dctf.noStrandedWrench} - turn the wrench off. */
    private static final boolean OFF = Boolean.getBoolean("ctf.noStrandedWrench");

    /** {@code -Dctf.noBuildPermission} - skip the check that the player may build where the piece lands. */
    private static final boolean NO_BUILD_PERMISSION = Boolean.getBoolean("ctf.noBuildPermission");

    /** How long a pick-up stays valid, in ticks. */
    public static final int SELECTION_TICKS = 20 * 20;

    private StrandedWrench() {}

    /** What the clicked block belongs to. */
    public enum Clicked {
        /** No sub-level at all: ordinary world. */
        WORLD,
        /** A sub-level of ours that no live train owns. */
        STRANDED_OURS,
        /** A sub-level that is not ours. */
        STRANDED_FOREIGN,
        /** A sub-level linked to a live train. */
        LIVE_TRAIN,
        /** Claimed by a carriage that is out of range: it is waiting for its train, not stranded. */
        CLAIMED_BUT_ABSENT
    }

    /** What the click means, if anything. */
    public enum Move {
        NOTHING,
        /** Record what has been clicked; do not move anything yet. */
        SELECT,
        /** Put the held piece there. */
        PLACE
    }

    /** What a click does, as a pure function of what is held and what was clicked. */
    public static Move decide(boolean holdingWrench, Clicked what, boolean hasSelection) {
        // A null classification does nothing.
        if (OFF || !holdingWrench || what == null) return Move.NOTHING;
        return switch (what) {
            // Empty ground with a piece held: put it down. With nothing held there is nothing to do.
            case WORLD -> hasSelection ? Move.PLACE : Move.NOTHING;
            case STRANDED_OURS -> Move.SELECT;
            // Live trains, foreign sub-levels and pieces waiting for their carriage are never
            // touched.
            case LIVE_TRAIN, STRANDED_FOREIGN, CLAIMED_BUT_ABSENT -> Move.NOTHING;
        };
    }

    /** Is the feature on at all. */
    public static boolean enabled() {
        return !OFF;
    }

    /** {@code anchorLocal} is the clicked block <b>relative to the sub-level's plot centre</b>. */
    public record Selection(UUID subLevelId, BlockPos anchorLocal, int blocks, boolean hasBogeys, long expiresAtTick) {}

    /**
     * One selection per player, keyed by UUID and held only in memory. A new pick-up replaces the
     * old one.
     */
    private static final Map<UUID, Selection> HELD = new ConcurrentHashMap<>();

    /** What this player is carrying, if the selection has not expired. */
    public static Selection selectionOf(ServerPlayer player, long gameTime) {
        Selection held = HELD.get(player.getUUID());
        if (held == null) return null;
        // Expiry is inclusive. A pick-up at tick 1000 expires at 1400, is still held at 1400 and
        // is gone at 1401. Expired entries are removed only when looked up.
        if (gameTime > held.expiresAtTick()) {
            HELD.remove(player.getUUID());
            return null;
        }
        return held;
    }

    /** Drop every selection. */
    public static void forgetEverything() {
        HELD.clear();
    }

    /**
     * Handles a right-click on a block with a wrench. The event is cancelled only when the click picks up or puts
     * down a piece.
     */
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        if (OFF) return;
        // Only the server acts. On the client the event is never cancelled here.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        ItemStack held = event.getItemStack();
        boolean wrench = held != null && AllItems.WRENCH.isIn(held);
        if (!wrench) return;

        BlockPos clicked = event.getPos();
        Clicked what = classify(level, containing(level, clicked));

        // Only a message; decide still returns NOTHING, so the click is not cancelled and goes on
        // as usual.
        if (what == Clicked.CLAIMED_BUT_ABSENT) {
            player.displayClientMessage(Component.literal(
                            "This piece belongs to a train whose carriage is out of range, so it is not stranded - "
                            + "it rejoins its train when the carriage comes back. The wrench leaves it alone.")
                    .withStyle(ChatFormatting.YELLOW), true);
        }

        // This lookup also clears an expired selection, so a stale one counts as nothing held.
        Move move = decide(wrench, what, selectionOf(player, level.getGameTime()) != null);
        if (move == Move.NOTHING) return;

        // Cancelled only once a move is chosen, so every other wrench use is left to run normally.
        event.setCanceled(true);
        if (move == Move.SELECT) {
            pickUp(level, player, clicked);
        } else {
            putDown(level, player, clicked, event.getFace());
        }
    }

    /**
     * Returns the message shown to the player, or null if nothing was picked up.
     */
    public static String pickUp(ServerLevel level, ServerPlayer player, BlockPos clicked) {
        if (OFF) return null;
        SubLevel sub = containing(level, clicked);
        // Re-checked here because this method is public and may be called without onRightClick's
        // classification.
        if (classify(level, sub) != Clicked.STRANDED_OURS) return null;

        BlockPos origin;
        // A plot that throws on lookup is treated as nothing to pick up.
        try {
            origin = sub.getPlot().getCenterBlock();
        } catch (RuntimeException e) {
            return null;
        }
        if (origin == null) return null;

        // Measured from the plot's own centre, so it does not depend on where the plot sits.
        BlockPos anchorLocal = clicked.subtract(origin);

        Recovery.Orphan what = Recovery.describe(level, sub.getUniqueId());
        // A piece with no blocks cannot be picked up.
        if (what == null || what.blocks() == 0) return null;

        // 20 * 20 = 400 ticks, which the message turns back into 20 seconds.
        HELD.put(player.getUUID(), new Selection(sub.getUniqueId(), anchorLocal, what.blocks(), what.hasBogeys(),
                level.getGameTime() + SELECTION_TICKS));

        String said = "Picked up a stranded piece of a train: " + what.blocks() + " block(s)"
                + (what.hasBogeys() ? " including a bogey" : "")
                + ". Right-click where it should go, or do nothing for " + (SELECTION_TICKS / 20) + " seconds to put it back down.";
        player.displayClientMessage(Component.literal(said).withStyle(ChatFormatting.YELLOW), false);
        player.displayClientMessage(Component.literal(what.hasBogeys()
                        ? "To make it a train again, put a station into assembly mode and click the track in front "
                          + "of it - it is placed on the run and turned to face along it. Off the track, the block you "
                          + "clicked lands where you point - but then it is ordinary blocks, and the wrench cannot "
                          + "pick it up again."
                        : "The block you clicked lands where you point. This piece has no bogey, so it cannot be a "
                          + "train again - but its blocks come back.")
                .withStyle(ChatFormatting.GRAY), false);
        TrainFunctionality.LOG.info("[CTF] {} picked up stranded sub-level {} with a wrench ({} block(s), "
                        + "bogeys={}), anchored on its block {}. Nothing has moved yet.",
                player.getGameProfile().getName(), sub.getUniqueId(), what.blocks(), what.hasBogeys(),
                anchorLocal.toShortString());
        return said;
    }

    /**
     * Returns the outcome message, or null when the feature is off or nothing is held.
     */
    public static String putDown(ServerLevel level, ServerPlayer player, BlockPos clicked, Direction face) {
        if (OFF) return null;
        Selection selection = selectionOf(player, level.getGameTime());
        if (selection == null) return null;

        // With no face given, the piece goes on top of the clicked block; otherwise it goes to the
        // neighbour on the clicked face.
        BlockPos where = clicked.relative(face == null ? Direction.UP : face);

        // Never move blocks somewhere the player may not build.
        if (!NO_BUILD_PERMISSION && !level.mayInteract(player, where)) {
            String refused = "refused: you are not allowed to build at " + where.toShortString();
            player.displayClientMessage(Component.literal(refused).withStyle(ChatFormatting.RED), false);
            TrainFunctionality.LOG.info("[CTF] refused {} a stranded-piece drop at {}: no build permission there",
                    player.getGameProfile().getName(), where.toShortString());
            return refused;
        }

        // On a station's assembly run the piece is placed on the run instead; the anchor moves with the target so
        // that the bogey lands on the rail.
        BlockPos target = where;
        BlockPos anchor = selection.anchorLocal();
        Rotation turn = Rotation.NONE;
        String rerailNote = "";
        // The rerail path is tried only while the sub-level can still be found. Otherwise the
        // piece lands at the clicked spot unchanged.
        if (!Rerail.OFF) {
            ServerSubLevel sub = Recovery.subLevelFor(level, selection.subLevelId());
            if (sub != null) {
                Rerail.Plan plan = Rerail.plan(level, selection.subLevelId(), clicked, where,
                        Recovery.read(level, sub));
                // NO_STATION means the click was not on an assembly run; placement falls through
                // to the plain spot beside the click.
                if (plan.verdict() != RerailMaths.Verdict.NO_STATION) {
                    // The station said no: keep the selection and put nothing down.
                    if (!RerailMaths.places(plan.verdict())) {
                        String refused = plan.message();
                        // A refusal renews the selection for a full SELECTION_TICKS from now, not
                        // from the pick-up.
                        HELD.put(player.getUUID(), new Selection(selection.subLevelId(), selection.anchorLocal(),
                                selection.blocks(), selection.hasBogeys(), level.getGameTime() + SELECTION_TICKS));
                        player.displayClientMessage(Component.literal(refused).withStyle(ChatFormatting.RED), false);
                        TrainFunctionality.LOG.info("[CTF] RERAIL refused for {} at {}: {}",
                                player.getGameProfile().getName(), where.toShortString(), plan.verdict());
                        return refused;
                    }
                    // The run may put the piece somewhere other than the click, so check permission there too.
                    if (!NO_BUILD_PERMISSION && !level.mayInteract(player, plan.where())) {
                        String refused = "refused: you are not allowed to build at " + plan.where().toShortString()
                                + ", where this station's assembly run would put the piece";
                        HELD.put(player.getUUID(), new Selection(selection.subLevelId(), selection.anchorLocal(),
                                selection.blocks(), selection.hasBogeys(), level.getGameTime() + SELECTION_TICKS));
                        player.displayClientMessage(Component.literal(refused).withStyle(ChatFormatting.RED), false);
                        TrainFunctionality.LOG.info("[CTF] RERAIL refused for {}: no build permission at {}",
                                player.getGameProfile().getName(), plan.where().toShortString());
                        return refused;
                    }
                    // From here the run's target, anchor and turn replace the ones taken from the
                    // click.
                    target = plan.where();
                    anchor = plan.anchorLocal();
                    turn = plan.turn();
                    rerailNote = " " + plan.message();
                    TrainFunctionality.LOG.info("[CTF] RERAIL | {} is putting sub-level {} on a station's "
                                    + "assembly run: its station-most bogey goes to {}, {} bogey(s) on track, "
                                    + "assembling along {}, turned {}.",
                            player.getGameProfile().getName(), selection.subLevelId(), target.toShortString(),
                            plan.bogeyCount(), plan.axisWanted(), turn);
                }
            }
        }

        // The outcome is read from the message prefix. "partly:" is tested before "refused:", and
        // any other text means success.
        String what = Recovery.recover(level, selection.subLevelId(), target, false, anchor, turn);

        if (what.startsWith("partly:")) {
            // Part of the piece is already in the world: drop the selection.
            HELD.remove(player.getUUID());
            player.displayClientMessage(Component.literal(what).withStyle(ChatFormatting.YELLOW), false);
            TrainFunctionality.LOG.warn("[CTF] {} put stranded sub-level {} down at {} only PARTLY. {}",
                    player.getGameProfile().getName(), selection.subLevelId(), target.toShortString(), what);
            return what;
        }
        if (what.startsWith("refused:")) {
            // Keep the selection so the player can try again.
            HELD.put(player.getUUID(), new Selection(selection.subLevelId(), selection.anchorLocal(),
                    selection.blocks(), selection.hasBogeys(), level.getGameTime() + SELECTION_TICKS));
            player.displayClientMessage(Component.literal(what).withStyle(ChatFormatting.RED), false);
            return what;
        }

        // Success uses up the selection.
        HELD.remove(player.getUUID());
        player.displayClientMessage(Component.literal(
                "Put the piece down at " + target.toShortString()
                        + (rerailNote.isEmpty()
                        ? (selection.hasBogeys()
                        ? ". It is ordinary blocks now, with its bogey and superglue, and the wrench cannot pick it "
                          + "up again. Create assembles a train only from a station's assembly run - next time, put a "
                          + "station into assembly mode first and click the track in front of it to have a piece "
                          + "placed there for you."
                        : ".")
                        : "." + rerailNote)).withStyle(ChatFormatting.GREEN), false);
        TrainFunctionality.LOG.warn("[CTF] {} put stranded sub-level {} back into the world at {} with a wrench. {}",
                player.getGameProfile().getName(), selection.subLevelId(), target.toShortString(), what);
        return what;
    }

    /** Tells our stranded pieces apart from live trains, waiting pieces and other sub-levels. */
    private static Clicked classify(ServerLevel level, SubLevel sub) {
        // A removed sub-level reads as ordinary world, so with a selection held a click on it puts
        // the piece down.
        if (sub == null || sub.isRemoved()) return Clicked.WORLD;
        // The order matters. A piece counts as STRANDED_OURS only after a live link and an absent
        // carriage's claim have both been ruled out.
        if (SubLevelLinks.linkForSubLevel(sub.getUniqueId()) != null) return Clicked.LIVE_TRAIN;
        if (Recovery.claimedByAbsentCarriage(level, sub.getUniqueId())) return Clicked.CLAIMED_BUT_ABSENT;
        return SubLevelLinks.isOursEvenIfOrphaned(level, sub.getUniqueId())
                ? Clicked.STRANDED_OURS : Clicked.STRANDED_FOREIGN;
    }

    /** The sub-level containing {@code pos}, or null if there is none or Sable cannot be asked. */
    private static SubLevel containing(ServerLevel level, BlockPos pos) {
        try {
            return Sable.HELPER.getContaining(level, pos);
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }
}

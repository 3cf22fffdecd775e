/*
 * Registers an operator-only (permission level 2) "/ctf" command with two branches. "stranded"
 * lists the sub-levels in the caller's level that Recovery reports as orphaned, split into ones it
 * can vouch for and ones it cannot. "recover <uuid>" and "recover <uuid> confirm" both go through
 * doRecover; only the confirm form passes force=true to Recovery.recover, which puts the blocks at
 * the calling player's position. The prefix of the returned message decides whether the player
 * sees a failure, a yellow success or a green success.
 */
package calvobex;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class RecoveryCommand {

    private RecoveryCommand() {
    }

    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // The permission check sits on the root literal, so both subcommands inherit it.
        dispatcher.register(Commands.literal("ctf")
                .requires(src -> src.hasPermission(2))

                .then(Commands.literal("stranded").executes(ctx -> {
                    ServerLevel level = ctx.getSource().getLevel();
                    // Both lists are asked for the source's own level only, so orphans in other
                    // dimensions are not shown.
                    List<Recovery.Orphan> found = Recovery.orphans(level);
                    // Entries Recovery cannot vouch for are kept apart from the provable ones,
                    // because the listing and the return value treat them differently.
                    List<Recovery.Orphan> unsure = Recovery.unvouchable(level);
                    if (found.isEmpty() && unsure.isEmpty()) {
                        ctx.getSource().sendSuccess(() -> Component
                                .literal("Nothing is stranded: every sub-level in this level has a train following it.")
                                .withStyle(net.minecraft.ChatFormatting.GREEN), false);
                        // Returns 1 when nothing is found, while the normal path returns
                        // found.size(), so a run with only unsure entries returns 0.
                        return 1;
                    }
                    // With no provable orphans but some unsure ones, this green line is still
                    // printed and the unsure section below follows it.
                    if (found.isEmpty()) {
                        ctx.getSource().sendSuccess(() -> Component
                                .literal("No stranded build in this level is one this mod can prove it made.")
                                .withStyle(net.minecraft.ChatFormatting.GREEN), false);
                    } else {
                        ctx.getSource().sendSuccess(() -> Component.literal(found.size()
                                + " build(s) in this level have no train following them. "
                                + "Walk to one and right-click it with a wrench to pick it up, "
                                + "then right-click where it should go - that is usually easier than the command:")
                                .withStyle(net.minecraft.ChatFormatting.YELLOW), false);
                    }
                    for (Recovery.Orphan o : found) {
                        // drawnAt can be null. %.0f rounds each coordinate to a whole number, so
                        // an x of 12.6 is shown as 13.
                        String at = o.drawnAt() == null ? "position not known"
                                : String.format("at %.0f, %.0f, %.0f", o.drawnAt().x, o.drawnAt().y, o.drawnAt().z);
                        ctx.getSource().sendSuccess(() -> Component.literal("  "
                                        + at + "  -  " + o.blocks() + " block(s)"
                                        + (o.hasBogeys()
                                                ? ", has bogeys (can be assembled as a train again)"
                                                : "")
                                        + "\n      " + o.subLevelId()
                                        + "  (plot " + (o.plotOrigin() == null ? "unknown" : o.plotOrigin().toShortString())
                                        + ")"),
                                false);
                    }
                    // Unsure entries get a stronger warning and a ready-made command line that
                    // includes "confirm", since that is the only form that forces the recovery.
                    if (!unsure.isEmpty()) {
                        ctx.getSource().sendSuccess(() -> Component.literal("\n" + unsure.size()
                                        + " more sub-level(s) here belong to no carriage but cannot be proved to be pieces "
                                        + "of a buildable train. They may be another mod's vehicle - a ship, an airship - "
                                        + "or builds stranded by a version older than the one that started recording this. "
                                        + "The wrench will NOT pick these up. LOOK at one before recovering it:")
                                .withStyle(net.minecraft.ChatFormatting.GOLD), false);
                        for (Recovery.Orphan o : unsure) {
                            String at = o.drawnAt() == null ? "position not known"
                                    : String.format("at %.0f, %.0f, %.0f",
                                            o.drawnAt().x, o.drawnAt().y, o.drawnAt().z);
                            ctx.getSource().sendSuccess(() -> Component.literal("  "
                                            + at + "  -  " + o.blocks() + " block(s)"
                                            + (o.hasBogeys() ? ", has bogeys" : "")
                                            + "\n      /ctf recover " + o.subLevelId() + " confirm"),
                                    false);
                        }
                    }
                    // The command result counts only the provable orphans; unsure entries add
                    // nothing to it.
                    return found.size();
                }))

                .then(Commands.literal("recover")
                        .then(Commands.argument("uuid", StringArgumentType.word())
                                .executes(ctx -> doRecover(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "uuid"), false))
                                .then(Commands.literal("confirm")
                                        .executes(ctx -> doRecover(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "uuid"), true))))));
    }

    /**
     * Needs a player source because the destination is that player's block position. Returns 0 on
     * every failure and 1 on full or partial success.
     */
    private static int doRecover(CommandSourceStack source, String raw, boolean force) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(
                    "Run this as a player: the blocks are put where you are standing."));
            return 0;
        }
        java.util.UUID id;
        try {
            // UUID.fromString throws IllegalArgumentException on malformed text, and that case is
            // reported rather than thrown on.
            id = java.util.UUID.fromString(raw);
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("That is not a uuid. Run /ctf stranded and copy one from the list."));
            return 0;
        }
        // Only the prefix of the returned text is read here: "refused:" gives a failure, "partly:"
        // a yellow success, and anything else a green success.
        String what = Recovery.recover(player.serverLevel(), id, player.blockPosition(), force);
        if (what.startsWith("refused:")) {
            source.sendFailure(Component.literal(what));
            return 0;
        }
        if (what.startsWith("partly:")) {

            // The true flag lets this result be broadcast to other operators, unlike the listing
            // above, which passes false.
            source.sendSuccess(() -> Component.literal(what).withStyle(net.minecraft.ChatFormatting.YELLOW), true);
            // A partial recovery still counts as a success for the command's return value.
            return 1;
        }
        source.sendSuccess(() -> Component.literal(what).withStyle(net.minecraft.ChatFormatting.GREEN), true);
        return 1;
    }
}

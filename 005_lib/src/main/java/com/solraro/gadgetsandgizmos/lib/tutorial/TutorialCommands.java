/*
 * Registers an operator-only command under one or more literal roots that clears tutorial history
 * for the selected players, either for every tutorial or for one. Roots must be added before
 * register runs, because register reads roots() once per call; if none were added, the command
 * uses DEFAULT_ROOT. The shared players() builder attaches both reset branches, and reset hands
 * the actual clearing to TutorialData.
 */
package com.solraro.gadgetsandgizmos.lib.tutorial;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Operator command that resets the tutorial completion history of players.
 */
public final class TutorialCommands {
    public static final String DEFAULT_ROOT = "gizmos";

    /**
     * Keeps insertion order and is guarded by the class lock through the synchronized methods, so
     * duplicate names collapse and commands register in the order their roots were added.
     */
    private static final Set<String> ROOTS = new LinkedHashSet<>();

    private TutorialCommands() {
    }

    /** Adds a command root; once any root is added, the default root is no longer used. */
    public static synchronized void addRoot(String name) {
        if (name == null || !name.matches("[a-z0-9_.-]+"))
            throw new IllegalArgumentException("A command root must be a lowercase command name");
        ROOTS.add(name);
    }

    public static synchronized Set<String> roots() {
        // Returns an immutable copy so callers can iterate without holding the lock.
        return ROOTS.isEmpty() ? Set.of(DEFAULT_ROOT) : Collections.unmodifiableSet(new LinkedHashSet<>(ROOTS));
    }

    public static void register(RegisterCommandsEvent evt) {
        for (String root : roots()) {
            evt.getDispatcher().register(Commands.literal(root)
                    .requires(source -> source.hasPermission(2))
                    .then(Commands.argument("players", EntityArgument.players())
                            .then(players(Commands.literal("reset_tutorials")))));
        }
    }

    /**
     * Gives the tail two endings: running it bare passes null as the tutorial, which reset reports
     * as all guided tutorials, or it takes a tutorial id suggested from
     * TutorialData.serverTutorialIds().
     */
    static ArgumentBuilder<CommandSourceStack, ?> players(ArgumentBuilder<CommandSourceStack, ?> tail) {
        return tail.executes(ctx -> reset(ctx, null))
                .then(Commands.argument("tutorial", ResourceLocationArgument.id())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(
                                TutorialData.serverTutorialIds(), builder))
                        .executes(ctx -> reset(ctx, ResourceLocationArgument.getId(ctx, "tutorial"))));
    }

    private static int reset(CommandContext<CommandSourceStack> ctx, ResourceLocation tutorial)
            throws CommandSyntaxException {
        Collection<ServerPlayer> players = EntityArgument.getPlayers(ctx, "players");
        for (var player : players) TutorialData.resetHistory(player, tutorial);
        var what = tutorial == null ? "guided tutorials" : "guided tutorial " + tutorial;
        ctx.getSource().sendSuccess(() -> Component.literal("Reset " + what + " for " +
                                                            (players.size() == 1
                                                             ? players.iterator().next().getGameProfile().getName()
                                                             : players.size() + " players")),
                true);
        // The number of targeted players becomes the command result; for example, two selected
        // players give 2, and the message says "2 players".
        return players.size();
    }
}

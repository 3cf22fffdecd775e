// Stand-in for Minecraft: a command argument selecting players (a name, @s, @p, @a, @r), written from this project's calls; not the real API.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    public static EntityArgument players() {
        return new EntityArgument(false);
    }

    public static EntityArgument player() {
        return new EntityArgument(true);
    }

    /** The selected players; no match fails as the game does. */
    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, Selector.class).findPlayers(context.getSource());
        if (players.isEmpty()) {
            throw new CommandSyntaxException("No player was found");
        }
        return players;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, Selector.class).findPlayers(context.getSource());
        if (players.size() != 1) {
            throw new CommandSyntaxException(players.isEmpty() ? "No player was found" : "Only one player is allowed");
        }
        return players.getFirst();
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        String text = reader.getString().substring(start, reader.getCursor());
        // Only the bare tokens @s, @p, @a and @r pass here, so selectors with bracketed arguments
        // such as @a[limit=1], and @e, fail to parse in this stub, unlike the game, which accepts
        // them.
        if (text.isEmpty() || text.startsWith("@") && !List.of("@s", "@p", "@a", "@r").contains(text)) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid selector: " + text);
        }
        if (single && text.equals("@a")) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Only one player is allowed, but the provided selector allows more than one");
        }
        return new Selector(text);
    }

    /** A parsed player selector. */
    public record Selector(String text) {
        public List<ServerPlayer> findPlayers(CommandSourceStack source) {
            List<ServerPlayer> online = source.getServer() == null ? List.of() : source.getServer().getPlayerList().getPlayers();
            List<ServerPlayer> out = new ArrayList<>();
            switch (text) {
                case "@s" -> {
                    if (source.getEntity() instanceof ServerPlayer self) out.add(self);
                }
                case "@a" -> out.addAll(online);
                // Both @p and @r take the first online player in this stub, whereas the game picks
                // the nearest player for @p and a random one for @r.
                case "@p", "@r" -> {
                    if (!online.isEmpty()) out.add(online.getFirst());
                }
                default -> online.stream().filter(p -> p.getGameProfile().getName().equals(text)).forEach(out::add);
            }
            return out;
        }
    }
}

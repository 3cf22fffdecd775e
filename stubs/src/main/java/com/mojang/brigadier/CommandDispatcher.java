// Stand-in for Brigadier: the command tree, its parser and runner, written from this project's calls; not the real API.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Parses the line against the tree (literals before arguments, skipping nodes the source may not
     * use) and runs the command of the node where the line ends.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = walk(root, reader, source, arguments, true);
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", reader);
        }
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    private CommandNode<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments, boolean first)
        throws CommandSyntaxException {
        if (!reader.canRead()) {
            return node;
        }
        if (!first) {
            if (reader.peek() != ' ') {
                throw new CommandSyntaxException("Expected whitespace", reader);
            }
            reader.skip();
        }
        CommandSyntaxException error = null;
        // Brigadier parses every usable branch that matches and keeps the best result. This stub
        // instead commits to the first child, in getChildren order, whose branch consumes the
        // whole line. A literal that does not match is skipped silently, and when no branch
        // succeeds the last error caught is rethrown.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader attempt = new StringReader(reader);
            Map<String, Object> attemptArgs = new HashMap<>(arguments);
            try {
                Object value;
                try {
                    value = child.parse(attempt);
                } catch (CommandSyntaxException e) {
                    if (child instanceof LiteralCommandNode) {
                        continue; // another word: not this branch
                    }
                    throw e;
                }
                if (value != null) {
                    attemptArgs.put(child.getName(), value);
                }
                CommandNode<S> end = walk(child, attempt, source, attemptArgs, false);
                if (end != null) {
                    reader.setCursor(attempt.getCursor());
                    arguments.putAll(attemptArgs);
                    return end;
                }
            } catch (CommandSyntaxException e) {
                error = e;
            }
        }
        if (error != null) {
            throw error;
        }
        throw new CommandSyntaxException(first ? "Unknown command" : "Incorrect argument for command", reader);
    }
}

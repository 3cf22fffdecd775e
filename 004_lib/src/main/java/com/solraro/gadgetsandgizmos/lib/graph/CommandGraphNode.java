/*
 * Graph node that runs a server command when its exec input fires, and exposes the captured output
 * text and a success flag. execute first reads the command-execution policy; when that is off, it
 * resets the stored state and returns an empty string and false. On a trigger with a block-entity
 * host in a server level, it runs the command from that block's world position and stores the
 * results in node state. Every call returns the stored state, so results persist between triggers.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;

import java.util.Map;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec2;

/** Runs a server command from a graph and reports its captured output and success. */
public final class CommandGraphNode {
    public static GraphNodeDefinition definition(String modid) {
        // The id becomes "<modid>:command", with exec in and out, a command string input, and
        // string output and boolean success ports.
        return new GraphNodeDefinition(
                ResourceLocation.fromNamespaceAndPath(modid, "command").toString(),
                "controller",
                GraphPortOrder.ports("exec", "exec", "command", "string"),
                GraphPortOrder.ports("exec", "exec", "output", "string", "success", "boolean"),
                true);
    }

    public static Map<String, GraphValue> execute(
            GraphExecutionContext context, Map<String, GraphValue> inputs) {
        // A missing service counts as disabled.
        var enabled =
                context.service(GraphHostServices.COMMAND_EXECUTION)
                        .map(CommandExecutionPolicy::isEnabled)
                        .orElse(false);
        if (!enabled) {
            // The state is cleared, so turning the policy back on later does not bring back
            // results from an earlier run.
            context.state("output", GraphValue.string(""));
            context.state("success", GraphValue.bool(false));
            return Map.of(
                    "output",
                    GraphValue.string(""),
                    "success",
                    GraphValue.bool(false));
        }
        // Only a trigger runs the command; other evaluations just read back the stored state.
        if (context.executionTriggered()) {
            var host = context.service(GraphHostServices.BLOCK_ENTITY).orElse(null);
            if (host != null && host.getLevel() instanceof ServerLevel level) {
                var capture = new Output();
                // The source runs at permission level 2 with no entity, positioned at the host
                // block's center. The callback ORs in each result, so one success among several
                // results sets success.
                var source =
                        new CommandSourceStack(
                                capture,
                                SableTransformApi.toWorldPosition(host, host.getBlockPos().getCenter()),
                                Vec2.ZERO,
                                level,
                                2,
                                "Graph Command",
                                Component.translatable("gadgetsngizmos.text.graph_command"),
                                level.getServer(),
                                null)
                                .withCallback((wasSuccessful, result) -> capture.success |= wasSuccessful);
                // A missing input counts as empty and surrounding whitespace is stripped. A blank
                // command is not run, but the state below is still overwritten with the empty
                // output and false.
                var command = inputs.getOrDefault("command", GraphValue.string("")).asString().strip();
                if (!command.isEmpty()) {
                    level.getServer().getCommands().performPrefixedCommand(source, command);
                }
                context.state("output", GraphValue.string(capture.text.toString()));
                context.state("success", GraphValue.bool(capture.success));
            }
        }
        // Falls back to an empty string or false when the state is missing or holds the wrong
        // type.
        var output =
                context.state("output") == null || !"string".equals(context.state("output").type())
                        ? GraphValue.string("")
                        : context.state("output");
        var success =
                context.state("success") == null
                                || !"boolean".equals(context.state("success").type())
                        ? GraphValue.bool(false)
                        : context.state("success");
        return Map.of("output", output, "success", success);
    }

    private CommandGraphNode() {}

    /**
     * CommandSource that collects messages joined by newlines, up to Short.MAX_VALUE (32767)
     * characters; success is set by the callback.
     */
    private static final class Output implements CommandSource {
        private static final int MAX_OUTPUT = Short.MAX_VALUE;
        private final StringBuilder text = new StringBuilder();
        private boolean success;

        @Override
        public void sendSystemMessage(Component message) {
            // Once the cap is reached, later messages are dropped, and a message that would cross
            // it is cut to fit.
            if (text.length() >= MAX_OUTPUT) return;
            if (!text.isEmpty()) text.append('\n');
            var value = message.getString();
            text.append(value, 0, Math.min(value.length(), MAX_OUTPUT - text.length()));
        }

        @Override
        public boolean acceptsSuccess() {
            return true;
        }

        @Override
        public boolean acceptsFailure() {
            return true;
        }

        @Override
        public boolean shouldInformAdmins() {
            // Returning false keeps the command's feedback from being broadcast to operators.
            return false;
        }
    }
}

/*
 * Registers the operator-only /traindev command tree with Brigadier, and each subcommand hands its
 * work to SubLevelLinks or DevSetup and reports the outcome to whoever ran it. convert and setup
 * need a player as the source, because they work from the player's level and position. drive and
 * stop only change DevSetup's drive setting, which applies to every train. status reads every link
 * from SubLevelLinks and measures its current pose error. Each handler returns 1 when it succeeds
 * and 0 when it sends a failure.
 */
package calvobex;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /traindev
 *
 * Developer commands: build a test train, convert a carriage into a
 * sub-level, hold or release every train's speed, and report every link.
 */
public final class DevCommand {

    private DevCommand() {}

    /**
     * Builds the whole tree on the event's dispatcher; the permission check sits on the root
     * literal, so every subcommand inherits it.
     */
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();

        // Permission level 2 limits the command to operators; a source below that level cannot run
        // any of it.
        d.register(Commands.literal("traindev")
                .requires(s -> s.hasPermission(2))

                // convert the carriage nearest to you
                .then(Commands.literal("convert")
                        .executes(ctx -> {
                            // getPlayerOrException throws a command error when the source is not a
                            // player, such as the server console, so convert cannot run without a
                            // player.
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            ServerLevel level = player.serverLevel();

                            // The search area is the player's box grown by 64 along each axis, a
                            // cube rather than a sphere, so a carriage 60 blocks off on both X and
                            // Z (about 85 blocks away) is still found.
                            List<CarriageContraptionEntity> near = level.getEntitiesOfClass(
                                    CarriageContraptionEntity.class,
                                    player.getBoundingBox().inflate(64));
                            // Sorting by squared distance puts the nearest carriage at index 0,
                            // which is the one converted.
                            near.sort(Comparator.comparingDouble(e -> e.distanceToSqr(player)));
                            if (near.isEmpty()) {
                                ctx.getSource().sendFailure(Component.literal("No train carriage within 64 blocks"));
                                return 0;
                            }
                            SubLevelLinks.Link link = SubLevelLinks.convert(level, near.get(0));
                            // convert answers null when it fails, and the reason goes to the log
                            // rather than to the chat.
                            if (link == null) {
                                ctx.getSource().sendFailure(Component.literal("Conversion failed, see the log"));
                                return 0;
                            }
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    "Converted carriage into sub-level " + link.subLevelId + " with "
                                            + link.blockCount + " blocks"), false);
                            return 1;
                        }))

                // build a track, station and carriage near you, then assemble it
                .then(Commands.literal("setup")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            ServerLevel level = player.serverLevel();
                            BlockPos p = player.blockPosition();
                            // The origin is 30 blocks toward negative X, one block below the feet
                            // and one toward positive Z; a player at (100, 64, 200) gives (70, 63,
                            // 201).
                            BlockPos origin = new BlockPos(p.getX() - 30, p.getY() - 1, p.getZ() + 1);
                            DevSetup.build(level, origin);

                            // Assembly is scheduled for a little later rather than done now.
                            DevSetup.assembleSoon(level, origin, player);

                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    "Built a track, station and carriage near you (use flat ground). Assembling in a moment..."),
                                    false);
                            return 1;
                        }))

                // hold every train at a chosen speed
                .then(Commands.literal("drive")
                        .then(Commands.argument("speed", DoubleArgumentType.doubleArg(-1.0, 1.0))
                                .executes(ctx -> {
                                    // DoubleArgumentType already limits the value to -1.0 through
                                    // 1.0, and Brigadier rejects anything outside that range
                                    // before this handler runs.
                                    double speed = DoubleArgumentType
                                            .getDouble(ctx, "speed");
                                    DevSetup.setDrive(true, speed);
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "Holding every train at speed " + speed + " (/traindev stop to release). "
                                                    + "Negative reverses."), false);
                                    return 1;
                                })))
                .then(Commands.literal("stop")
                        .executes(ctx -> {
                            // The drive is first held at 0.0 and only then released, so DevSetup
                            // is given a zero speed before holding is switched off.
                            DevSetup.setDrive(true, 0.0);
                            DevSetup.setDrive(false, 0.0);
                            ctx.getSource().sendSuccess(() ->
                                    Component.literal("Released the trains (they slow down on their own)."), false);
                            return 1;
                        }))

                // report the current state of every link
                .then(Commands.literal("status")
                        .executes(ctx -> {
                            ServerLevel level = ctx.getSource().getLevel();
                            for (SubLevelLinks.Link link : SubLevelLinks.links()) {
                                double err = SubLevelLinks.poseError(level, link);
                                // Each UUID is cut to its first 8 characters to keep the line
                                // short, and both errors are shown to four decimal places.
                                String line = String.format(
                                        "carriage %s -> sub-level %s | blocks %d | ticks followed %d | error now %.4f, worst %.4f",
                                        link.entityId.toString().substring(0, 8),
                                        link.subLevelId.toString().substring(0, 8),
                                        link.blockCount, link.ticksFollowed, err, link.maxError);
                                ctx.getSource().sendSuccess(() -> Component.literal(line), false);
                            }
                            // Reached only with an empty link list, where the loop above printed
                            // nothing.
                            if (SubLevelLinks.links().isEmpty()) {
                                ctx.getSource().sendSuccess(() -> Component.literal("No links"), false);
                            }
                            return 1;
                        })));
    }

    private static final Class<?> ENTITY_TYPE = AbstractContraptionEntity.class;

}

// Stand-in for Minecraft: who runs a command, where, with which permission level, and where its feedback goes, written from this project's calls; not the real API.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final MinecraftServer server;
    private final Entity entity;
    private CommandResultCallback callback = (success, result) -> { };

    public CommandSourceStack(CommandSource source, Vec3 position, net.minecraft.world.phys.Vec2 rotation, ServerLevel level,
                              int permissionLevel, String textName, Component displayName, MinecraftServer server, Entity entity) {
        // This stub drops the rotation and display name, while Minecraft keeps both on the stack.
        this(source, position, level, permissionLevel, textName, server, entity);
    }

    /** A copy that reports each command's outcome to the callback. */
    public CommandSourceStack withCallback(CommandResultCallback callback) {
        CommandSourceStack copy = new CommandSourceStack(source, position, level, permissionLevel, textName, server, entity);
        copy.callback = callback;
        return copy;
    }

    /** Called by the dispatcher when a command finished. */
    public void onCommandComplete(boolean success, int result) {
        callback.onResult(success, result);
    }

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel, String textName,
                              MinecraftServer server, Entity entity) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.server = server;
        this.entity = entity;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /**
     * This stub ignores informAdmins, while Minecraft also broadcasts the message to operators
     * when the flag is set and the source allows it.
     */
    public void sendSuccess(Supplier<Component> message, boolean informAdmins) {
        if (source.acceptsSuccess()) {
            source.sendSystemMessage(message.get());
        }
    }

    /**
     * This stub sends the message as given, while Minecraft colours failure text red before
     * sending it.
     */
    public void sendFailure(Component message) {
        if (source.acceptsFailure()) {
            source.sendSystemMessage(message);
        }
    }

    public void sendSystemMessage(Component message) {
        source.sendSystemMessage(message);
    }
}

// Stand-in for Minecraft: a player on the server, written from this project's calls; not the real API.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    private final net.minecraft.server.PlayerAdvancements advancements = new net.minecraft.server.PlayerAdvancements();

    public net.minecraft.server.PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public com.mojang.authlib.GameProfile getGameProfile() {
        return new com.mojang.authlib.GameProfile(getUUID(), getScoreboardName());
    }

    /** What the player was told: each message shown in chat or above the hotbar, in order. */
    public final java.util.List<net.minecraft.network.chat.Component> messages = new java.util.ArrayList<>();

    @Override
    public void displayClientMessage(net.minecraft.network.chat.Component message, boolean overlay) {
        messages.add(message);
    }

    @Override
    public void sendSystemMessage(net.minecraft.network.chat.Component message) {
        messages.add(message);
    }

    public final net.minecraft.server.MinecraftServer server = level().getServer();
    public final net.minecraft.server.level.ServerPlayerGameMode gameMode = new net.minecraft.server.level.ServerPlayerGameMode(this);
    private boolean disconnected;

    /** The player's own command source: at their position, permission level 0 (not an operator), messages to them. */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(new net.minecraft.commands.CommandSource() {
            @Override
            public void sendSystemMessage(net.minecraft.network.chat.Component message) {
                ServerPlayer.this.sendSystemMessage(message);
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
                return true;
            }
        }, position(), serverLevel(), 0, getScoreboardName(), server, this);
    }

    /** Whether the player has left (the host marks it). */
    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
    }

    public void resetLastActionTime() {
    }

    /** The player's connection; the stand-in player is connected from the start. */
    public net.minecraft.server.network.ServerGamePacketListenerImpl connection =
        new net.minecraft.server.network.ServerGamePacketListenerImpl(new net.minecraft.network.Connection(), this);
}

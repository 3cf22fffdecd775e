// Stand-in for NeoForge: a server player that no person controls (machines such as deployers act through one), written from this project's calls; not the real API.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level, name.getName());
    }
}

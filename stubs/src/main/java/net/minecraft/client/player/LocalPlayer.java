// Stand-in for Minecraft client: the player this client controls, written from this project's calls; not the real API.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    @Override
    public boolean isLocalPlayer() {
        return true;
    }

    public LocalPlayer(ClientLevel level, String name) {
        super(level, name);
    }

    public boolean isSpectator() {
        return false;
    }
}

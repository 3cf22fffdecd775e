// Stand-in for Minecraft client: a player as the client holds it (with its skin), written from this project's calls; not the real API.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    private PlayerSkin skin = PlayerSkin.DEFAULT;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile.getName());
        setUUID(profile.getId());
    }

    /** The player's skin (the default skin until one is set). */
    public PlayerSkin getSkin() {
        return skin;
    }
}

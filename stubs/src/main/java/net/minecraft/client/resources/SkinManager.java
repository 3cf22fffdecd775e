// Stand-in for Minecraft client: loads player skins from profiles, written from this project's calls; not the real API.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import java.util.concurrent.CompletableFuture;

public class SkinManager {
    /** The skin of a profile; the stand-in downloads nothing and answers the default skin. */
    public CompletableFuture<PlayerSkin> getOrLoad(GameProfile profile) {
        return CompletableFuture.completedFuture(PlayerSkin.DEFAULT);
    }
}

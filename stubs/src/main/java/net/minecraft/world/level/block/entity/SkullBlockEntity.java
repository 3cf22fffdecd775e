// Stand-in for Minecraft: the head block entity's profile lookups, written from this project's calls; not the real API.
package net.minecraft.world.level.block.entity;

import com.mojang.authlib.GameProfile;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class SkullBlockEntity {
    private SkullBlockEntity() {
    }

    /** Looks a player's profile up by name; the stand-in has no profile service and finds nobody. */
    public static CompletableFuture<Optional<GameProfile>> fetchGameProfile(String name) {
        return CompletableFuture.completedFuture(Optional.empty());
    }

    /** Looks a player's profile up by id; the stand-in has no profile service and finds nobody. */
    public static CompletableFuture<Optional<GameProfile>> fetchGameProfile(UUID id) {
        return CompletableFuture.completedFuture(Optional.empty());
    }
}

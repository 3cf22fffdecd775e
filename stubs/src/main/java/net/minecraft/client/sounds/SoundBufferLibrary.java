// Stand-in for Minecraft client: loads sound files as streams (the stand-in has no decoder: every load fails), written from this project's calls; not the real API.
package net.minecraft.client.sounds;

import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.ResourceLocation;

public class SoundBufferLibrary {
    public CompletableFuture<AudioStream> getStream(ResourceLocation location, boolean looping) {
        return CompletableFuture.failedFuture(new java.io.FileNotFoundException(location.toString()));
    }
}

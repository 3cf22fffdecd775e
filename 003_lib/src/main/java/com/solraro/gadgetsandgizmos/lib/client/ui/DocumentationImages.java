/*
 * Caches documentation images by URI. The first request for a URI starts an asynchronous load and
 * returns a LOADING placeholder until the load finishes. Decoding runs through thenApplyAsync,
 * then the result is handed to the client thread with Minecraft.execute, where it is registered as
 * a dynamic texture and the changed callback fires so the owner can redraw. close releases the
 * registered textures and makes any load that finishes afterwards free its image instead of
 * registering it.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Client-owned cache for documentation images.
 */
final class DocumentationImages implements AutoCloseable {

    /**
     * Run on the client thread after each load either succeeds or fails.
     */
    private final Runnable changed;
    private final Function<URI, CompletableFuture<byte[]>> load;
    /**
     * Holds LOADING, FAILED or a loaded Image per URI; failed entries stay cached, so they are not
     * retried.
     */
    private final Map<URI, Image> images = new HashMap<>();
    private boolean closed;

    DocumentationImages(Runnable changed, Function<URI, CompletableFuture<byte[]>> load) {
        this.changed = changed;
        this.load = load;
    }

    Image get(URI source) {
        if (this.closed || source == null) {
            return Image.FAILED;
        }
        Image cached = this.images.get(source);
        if (cached != null) {
            return cached;
        }
        // Caps the cache at 64 entries, counting loading and failed ones; a new URI past the cap
        // gets FAILED without being stored.
        if (this.images.size() >= 64) {
            return Image.FAILED;
        }

        // Storing LOADING first makes repeat calls during the load return the placeholder instead
        // of starting a second load.
        this.images.put(source, Image.LOADING);
        this.load.apply(source).thenApplyAsync(data -> {
            try {
                NativeImage image = NativeImage.read(new ByteArrayInputStream(data));
                // Closed here because the exception replaces the image, and nothing else would
                // free its native memory.
                if (image.getWidth() > 4096 || image.getHeight() > 4096) {
                    image.close();
                    throw new IllegalArgumentException("Documentation image is too large");
                }
                return image;
            } catch (Exception exception) {
                throw new CompletionException(exception);
            }
        }).whenComplete((image, error) -> Minecraft.getInstance().execute(() -> {
            // After close the textures are already released, so a late image is freed rather than
            // registered.
            if (this.closed) {
                if (image != null) {
                    image.close();
                }
                return;
            }
            if (error != null) {
                this.images.put(source, Image.FAILED);
            } else {
                DynamicTexture texture = new DynamicTexture(image);
                ResourceLocation location = Minecraft.getInstance().getTextureManager()
                        .register("documentation", texture);
                // Replaces LOADING with the real dimensions so that layouts can use them.
                this.images.put(source, new Image(location, image.getWidth(), image.getHeight(), false));
            }
            this.changed.run();
        }));
        return Image.LOADING;
    }

    @Override
    public void close() {
        this.closed = true;
        for (Image image : this.images.values()) {
            // Placeholder entries carry no texture to release.
            if (image.texture() != null) {
                Minecraft.getInstance().getTextureManager().release(image.texture());
            }
        }
        this.images.clear();
    }

    record Image(ResourceLocation texture, int width, int height, boolean failed) {

        /**
         * Placeholders reserve 320 by 100 while loading and 320 by 24 when failed.
         */
        static final Image LOADING = new Image(null, 320, 100, false);
        static final Image FAILED = new Image(null, 320, 24, true);
    }
}

/*
 * Draws an image preview inside a GUI rectangle. It prefers a texture already registered under the
 * image's location and otherwise decodes the image resource. Either way, only the pixel size is
 * read, to build a full-image GuiTextureRegion for that location, which is then drawn fitted into
 * the area.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * Loads image resources or reads existing {@link DynamicTexture} pixels into GUI texture
 * regions. Regions read from resources are cached so each image is decoded once.
 */
public final class GuiImagePreview {
    /**
     * Holds one region per resource location. A missing or unreadable resource is never stored,
     * because computeIfAbsent records nothing when its function returns null, so it is looked up
     * again on the next draw.
     */
    private final Map<ResourceLocation,GuiTextureRegion> resources = new ConcurrentHashMap<>();

    /**
     * Draws an existing dynamic texture or a cached image resource. The image is centered and
     * scaled to fit the requested area without changing its aspect ratio.
     *
     * @return {@code true} when a preview was drawn
     */
    public boolean draw(GuiGraphics graphics,ResourceLocation image,int x,int y,int width,int height) {
        if (image == null || width <= 0 || height <= 0) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        GuiTextureRegion region;
        // This branch is never cached, so a dynamic texture's size is read afresh on every draw.
        if (
            minecraft.getTextureManager().getTexture(image) instanceof DynamicTexture texture &&
            texture.getPixels() != null
        ) {
            // Dynamic textures already hold their pixels; size the region from them.
            NativeImage pixels = texture.getPixels();
            region = new GuiTextureRegion(
                image,pixels.getWidth(),pixels.getHeight(),0,0,pixels.getWidth(),pixels.getHeight()
            );
        } else {
            region = resources.computeIfAbsent(image,key -> {
                Optional<Resource> resource = minecraft.getResourceManager().getResource(key);
                if (resource.isEmpty()) {
                    return null;
                }
                // The decoded image is closed as soon as its size is known; drawing goes through
                // the texture location, not these pixels.
                try (
                    InputStream stream = resource.get().open();
                    NativeImage pixels = NativeImage.read(stream)
                ) {
                    return new GuiTextureRegion(
                        key,pixels.getWidth(),pixels.getHeight(),
                        0,0,pixels.getWidth(),pixels.getHeight()
                    );
                } catch (IOException exception) {
                    return null;
                }
            });
        }
        if (region == null) {
            return false;
        }
        region.drawFitted(graphics,x,y,width,height);
        return true;
    }

    /**
     * Empties the cache so that later draws decode their resources again.
     */
    public void clear() {
        resources.clear();
    }
}

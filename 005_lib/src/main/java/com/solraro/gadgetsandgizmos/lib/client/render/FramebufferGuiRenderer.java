/*
 * Draws GUI content into an offscreen framebuffer whose colour texture is registered under a
 * resource location, so world renderers can show it as an ordinary texture. render draws at once;
 * requestRender keeps only the latest request and draws it at the start of the next frame
 * (renderPending, called by the client bootstrap before other frame listeners). The GUI is laid
 * out at guiWidth by guiHeight and drawn into a pixelWidth by pixelHeight target. isReady reports
 * a drawn frame; close releases the texture and drops a pending request.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/** GUI drawing into a texture. */
public final class FramebufferGuiRenderer implements AutoCloseable {
    private static final Set<FramebufferGuiRenderer> PENDING = new LinkedHashSet<>();
    private final ResourceLocation texture;
    private RenderTarget target;
    private boolean registered;
    private boolean ready;
    private Request request;

    private record Request(int pixelWidth, int pixelHeight, int guiWidth, int guiHeight, Consumer<GuiGraphics> draw) {}

    public FramebufferGuiRenderer(ResourceLocation texture) {
        this.texture = Objects.requireNonNull(texture);
    }

    /** Draws every requested frame; a failing draw is logged and leaves its renderer not ready. */
    public static void renderPending() {
        var renderers = PENDING.toArray(FramebufferGuiRenderer[]::new);
        PENDING.clear();
        for (var renderer : renderers) {
            var next = renderer.request;
            renderer.request = null;
            if (next == null) continue;
            try {
                renderer.render(next.pixelWidth, next.pixelHeight, next.guiWidth, next.guiHeight, next.draw);
            } catch (RuntimeException err) {
                LogUtils.getLogger().warn("Framebuffer GUI {} failed to render", renderer.texture, err);
            }
        }
    }

    /** Asks for a frame at the start of the next frame; a later request replaces one not drawn yet. */
    public void requestRender(int pixelWidth, int pixelHeight, int guiWidth, int guiHeight, Consumer<GuiGraphics> draw) {
        request = new Request(pixelWidth, pixelHeight, guiWidth, guiHeight, Objects.requireNonNull(draw));
        PENDING.add(this);
    }

    /** Whether a frame has been drawn into the texture. */
    public boolean isReady() {
        return ready;
    }

    /** Draws now: clears the target, lays the GUI out at the GUI size and draws it scaled to the pixel size. */
    public void render(int pixelWidth, int pixelHeight, int guiWidth, int guiHeight, Consumer<GuiGraphics> draw) {
        if (pixelWidth <= 0 || pixelHeight <= 0 || guiWidth <= 0 || guiHeight <= 0)
            throw new IllegalArgumentException("Framebuffer GUI size must be positive");
        RenderSystem.assertOnRenderThread();
        var mc = Minecraft.getInstance();
        if (target == null) target = new TextureTarget(pixelWidth, pixelHeight, true, Minecraft.ON_OSX);
        else if (target.width != pixelWidth || target.height != pixelHeight) target.resize(pixelWidth, pixelHeight, Minecraft.ON_OSX);
        if (!registered) {
            mc.getTextureManager().register(texture, new TargetTexture());
            registered = true;
        }
        var projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        var sorting = RenderSystem.getVertexSorting();
        var modelView = RenderSystem.getModelViewStack();
        target.setClearColor(0f, 0f, 0f, 0f);
        target.clear(Minecraft.ON_OSX);
        target.bindWrite(true);
        modelView.pushMatrix();
        try {
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0f, guiWidth, guiHeight, 0f, 1000f, 21000f), VertexSorting.ORTHOGRAPHIC_Z);
            modelView.translation(0f, 0f, -11000f);
            RenderSystem.applyModelViewMatrix();
            try (var buffer = new ByteBufferBuilder(786432)) {
                var graphics = new GuiGraphics(mc, MultiBufferSource.immediate(buffer));
                draw.accept(graphics);
                graphics.flush();
            }
            ready = true;
        } finally {
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            target.unbindWrite();
            mc.getMainRenderTarget().bindWrite(true);
        }
    }

    /** Releases the texture and the framebuffer; a pending request is dropped. */
    @Override
    public void close() {
        PENDING.remove(this);
        request = null;
        ready = false;
        if (registered) {
            Minecraft.getInstance().getTextureManager().release(texture);
            registered = false;
        }
        if (target != null) {
            target.destroyBuffers();
            target = null;
        }
    }

    /** The texture the location names: the target's colour buffer. */
    private final class TargetTexture extends AbstractTexture {
        @Override
        public int getId() {
            return target == null ? -1 : target.getColorTextureId();
        }
    }
}

// Stand-in for Minecraft client: 2D drawing for screens (the stand-in draws nothing), written from this project's calls; not the real API.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public GuiGraphics() {
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    private final com.mojang.blaze3d.vertex.PoseStack pose = new com.mojang.blaze3d.vertex.PoseStack();
    private final net.minecraft.client.renderer.MultiBufferSource.BufferSource bufferSource =
        net.minecraft.client.renderer.MultiBufferSource.immediate(new com.mojang.blaze3d.vertex.ByteBufferBuilder(786432));
    private final java.util.Deque<net.minecraft.client.gui.navigation.ScreenRectangle> scissors = new java.util.ArrayDeque<>();
    private final float[] color = {1f, 1f, 1f, 1f};
    private int guiWidth = 427;
    private int guiHeight = 240;

    /**
     * Both arguments are ignored: these graphics keep their own buffer source and a fixed 427x240
     * GUI size, unlike Minecraft, where the buffers come from the caller and the size from the
     * window's GUI-scaled dimensions.
     */
    public GuiGraphics(net.minecraft.client.Minecraft minecraft, net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers) {
    }

    public com.mojang.blaze3d.vertex.PoseStack pose() {
        return pose;
    }

    public net.minecraft.client.renderer.MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public void flush() {
        bufferSource.endBatch();
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    /** Clips drawing to the rectangle (intersected with the current clip). */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        net.minecraft.client.gui.navigation.ScreenRectangle next = new net.minecraft.client.gui.navigation.ScreenRectangle(
            minX, minY, maxX - minX, maxY - minY);
        net.minecraft.client.gui.navigation.ScreenRectangle top = scissors.peekLast();
        // This stub only records the clip on the stack, with disjoint rectangles giving an empty
        // clip; Minecraft also flushes pending draws and applies the clip to the render system's
        // scissor test.
        scissors.addLast(top == null ? next : java.util.Objects.requireNonNullElse(top.intersection(next),
            net.minecraft.client.gui.navigation.ScreenRectangle.empty()));
    }

    public void disableScissor() {
        if (scissors.pollLast() == null) {
            throw new IllegalStateException("Scissor stack underflow");
        }
    }

    /** The current clip (for the host and tests), or null. */
    public net.minecraft.client.gui.navigation.ScreenRectangle scissor() {
        return scissors.peekLast();
    }

    /**
     * The color is only stored in this stub; Minecraft flushes and sets it as the shader color for
     * the draws that follow.
     */
    public void setColor(float red, float green, float blue, float alpha) {
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, net.minecraft.util.FormattedCharSequence text, int x, int y, int color) {
        return x + font.width(text);
    }

    public int drawString(Font font, net.minecraft.util.FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, net.minecraft.util.FormattedCharSequence text, float x, float y, int color, boolean dropShadow) {
        return (int) x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, String text, float x, float y, int color, boolean dropShadow) {
        return (int) x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, net.minecraft.util.FormattedCharSequence text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawWordWrap(Font font, Component text, int x, int y, int lineWidth, int color) {
        for (net.minecraft.util.FormattedCharSequence line : font.split(text, lineWidth)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    public void fill(int minX, int minY, int maxX, int maxY, int z, int color) {
    }

    public void fill(net.minecraft.client.renderer.RenderType renderType, int minX, int minY, int maxX, int maxY, int color) {
    }

    public void fill(net.minecraft.client.renderer.RenderType renderType, int minX, int minY, int maxX, int maxY, int z, int color) {
    }

    public void fillGradient(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
    }

    public void fillGradient(int minX, int minY, int maxX, int maxY, int z, int colorFrom, int colorTo) {
    }

    public void hLine(int minX, int maxX, int y, int color) {
    }

    public void vLine(int x, int minY, int maxY, int color) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    public void blit(net.minecraft.resources.ResourceLocation atlas, int x, int y, int uOffset, int vOffset, int width, int height) {
    }

    public void blit(net.minecraft.resources.ResourceLocation atlas, int x, int y, float uOffset, float vOffset, int width, int height,
            int textureWidth, int textureHeight) {
    }

    public void blit(net.minecraft.resources.ResourceLocation atlas, int x, int y, int blitOffset, float uOffset, float vOffset, int width,
            int height, int textureWidth, int textureHeight) {
    }

    public void blit(net.minecraft.resources.ResourceLocation atlas, int x, int y, int width, int height, float uOffset, float vOffset,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public void blit(net.minecraft.resources.ResourceLocation atlas, int x1, int x2, int y1, int y2, int blitOffset, int uWidth,
            int vHeight, float uOffset, float vOffset, int textureWidth, int textureHeight) {
    }

    public void blitSprite(net.minecraft.resources.ResourceLocation sprite, int x, int y, int width, int height) {
    }

    public void blit(int x, int y, int blitOffset, int width, int height, net.minecraft.client.renderer.texture.TextureAtlasSprite sprite,
            float red, float green, float blue, float alpha) {
    }

    public void blit(int x, int y, int blitOffset, int width, int height, net.minecraft.client.renderer.texture.TextureAtlasSprite sprite) {
    }

    public void renderItem(net.minecraft.world.item.ItemStack stack, int x, int y) {
    }

    public void renderItem(net.minecraft.world.item.ItemStack stack, int x, int y, int seed) {
    }

    public void renderItemDecorations(Font font, net.minecraft.world.item.ItemStack stack, int x, int y) {
    }

    public void renderItemDecorations(Font font, net.minecraft.world.item.ItemStack stack, int x, int y, String text) {
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
    }

    public void renderTooltip(Font font, net.minecraft.world.item.ItemStack stack, int mouseX, int mouseY) {
    }

    public void renderTooltip(Font font, java.util.List<? extends net.minecraft.util.FormattedCharSequence> lines, int mouseX, int mouseY) {
    }

    public void renderTooltip(Font font, java.util.List<Component> lines,
            java.util.Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> image, int mouseX, int mouseY) {
    }

    public void renderComponentTooltip(Font font, java.util.List<Component> lines, int mouseX, int mouseY) {
    }
}

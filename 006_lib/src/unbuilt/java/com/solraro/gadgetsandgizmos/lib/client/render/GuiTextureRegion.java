/*
 * Describes a fixed rectangle of a GUI atlas texture and blits it at a screen position, either at
 * its own size or stretched to another size.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * One exact-size slice from a GUI atlas. The constructor rejects regions that do not fit inside the atlas.
 */
public record GuiTextureRegion(ResourceLocation texture,
                               int textureWidth,
                               int textureHeight,
                               int u,
                               int v,
                               int width,
                               int height) {
	public GuiTextureRegion {
		Objects.requireNonNull(texture, "texture");
		// Writing the bound as u > textureWidth - width avoids the int overflow that u + width
		// could hit; with a 256-wide atlas, u 240 passes for width 16 and fails for width 17.
		if (textureWidth <= 0 || textureHeight <= 0 || u < 0 || v < 0 || width <= 0 || height <= 0
				|| u > textureWidth - width || v > textureHeight - height) {
			throw new IllegalArgumentException("GUI region must fit inside its texture atlas");
		}
	}

	public void draw(GuiGraphics graphics, int x, int y) {
		draw(graphics, x, y, width, height);
	}

	public void draw(GuiGraphics graphics, int x, int y, int drawWidth, int drawHeight) {
		// A zero or negative draw size draws nothing instead of throwing.
		if (drawWidth <= 0 || drawHeight <= 0) {
			return;
		}
		// The source rectangle is always the whole region, and drawWidth and drawHeight only scale
		// it on screen.
		graphics.blit(this.texture, x, y, drawWidth, drawHeight, this.u, this.v, this.width, this.height,
				this.textureWidth, this.textureHeight);
	}
}

/*
 * Draws built-in HUD widgets in a widget's local coordinate space, where the origin is the
 * widget's top-left corner and the size is its unscaled width and height. Callers first position
 * the pose stack with transform. They then call draw, dropdown, wrappedText or placeholder against
 * a Canvas. The Canvas comes from one of three backends: gui draws immediately through
 * GuiGraphics, surface writes unlit quads into a MultiBufferSource, and litSurface writes quads
 * that carry a light value. Control shapes are painted by HudControlRenderer or
 * HudDropdownRenderer, which return a rectangle that the private label helpers then fill with
 * fitted text.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiNineSlice;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;
import com.solraro.gadgetsandgizmos.lib.client.render.LitSurfaceRenderTypes;
import com.solraro.gadgetsandgizmos.lib.client.render.StyledText;
import com.solraro.gadgetsandgizmos.lib.display.DisplayWidgetProjection;
import com.solraro.gadgetsandgizmos.lib.display.HudStyleCatalog;
import com.solraro.gadgetsandgizmos.lib.display.WidgetElementLayout;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Draws built-in HUD widgets and their labels in local UI coordinates.
 */
public final class HudWidgetRenderer {

	private HudWidgetRenderer() {
	}

	/**
	 * Implementations place the text's top-left corner at x, y and multiply the font's own pixel
	 * size by scale.
	 */
	public interface Canvas extends HudControlRenderer.Canvas, GuiNineSlice.Painter {

		void text(Component text, double x, double y, float scale, int color);
	}

	/**
	 * The order of steps is needed so that rotation and scale pivot around the element's centre,
	 * and so that later drawing from (0,0) to (width,height) lands on the bounds. For example,
	 * with bounds x=10, y=20, w=40, h=10, rotation 0 and scale 1, the stack translates by (30,25)
	 * and then by (-20,-5), which leaves the origin at (10,20).
	 */
	public static void transform(PoseStack poses, WidgetElementLayout.Element element) {
		DisplayWidgetProjection.Bounds bounds = element.bounds();
		poses.translate(
				bounds.x() + bounds.width() * 0.5,
				bounds.y() + bounds.height() * 0.5,
				0.0
		);
		poses.mulPose(Axis.ZP.rotationDegrees((float) element.rotation()));
		poses.scale((float) element.scale(), (float) element.scale(), 1.0f);
		poses.translate(-bounds.width() * 0.5, -bounds.height() * 0.5, 0.0);
	}

	/**
	 * Nothing is drawn for a zero or negative size, and null text is treated as empty. Each known
	 * type paints its shape first and labels the rectangle that call returns, substituting a
	 * default caption when the text is empty. Any other type draws only its text at the top-left,
	 * without vertical centring.
	 */
	public static void draw(Canvas canvas, Font font, String type, Style style,
			int width, int height, String text, double amount, boolean active, boolean hovered) {
		if (width <= 0 || height <= 0) {
			return;
		}
		String label = text == null ? "" : text;
		HudControlRenderer.Rect bounds = new HudControlRenderer.Rect(0, 0, width, height);
		HudControlRenderer.Palette palette = style.palette();
		switch (type) {
			case "button" -> label(canvas, font, style,
					HudControlRenderer.button(canvas, bounds, palette, style.control(), active, hovered),
					label.isEmpty() ? "Button" : label,
					true);
			case "slider" -> HudControlRenderer.slider(canvas, bounds, palette, style.control(), amount, hovered);
			// The empty-text caption assumes amount is a fraction; an amount of 0.42 rounds 42.0
			// to 42 and shows "42%".
			case "progress" -> label(canvas, font, style,
					HudControlRenderer.progress(canvas, bounds, palette, style.progress(), amount),
					label.isEmpty() ? Math.round(amount * 100.0) + "%" : label,
					true);
			case "toggle" -> label(canvas, font, style,
					HudControlRenderer.toggle(canvas, bounds, palette, style.control(), active, hovered, style.checkbox()),
					label.isEmpty() ? "Toggle" : label,
					false);
			case "box" -> HudControlRenderer.panel(canvas, bounds, palette);
			case "text_input" -> {
				if (style.textInput() != null) {
					style.textInput().paint(canvas, 0, 0, width, height, 1.0);
				} else {
					HudControlRenderer.panel(canvas, bounds, palette);
				}
				// The text row sits 5 units down with 9 units of height removed, starts 4 units
				// in, and loses 16 units of width. For height 20 and fontSize 8, innerHeight is 11
				// and y = 5 + (11 - 8) / 2 = 6. If the font is taller than innerHeight, the
				// caption is skipped entirely.
				int innerHeight = height - 9;
				int textHeight = Math.max(1, (int) Math.round(style.fontSize()));
				if (textHeight <= innerHeight) {
					label(canvas, font, style,
							new HudControlRenderer.Rect(4, 5 + (innerHeight - textHeight) / 2, Math.max(0, width - 16), innerHeight),
							label.isEmpty() ? "Enter text" : label,
							false,
							false);
				}
			}
			default -> label(canvas, font, style, bounds, label, false, false);
		}
	}

	/**
	 * The dropdown renderer paints the control and returns the header rectangle, and the label is
	 * drawn there, vertically centred. The style is shrunk so that the font never exceeds the
	 * widget height; for height 12 and fontSize 16 the factor is min(1, 0.75) = 0.75, giving a
	 * font size of 12. The 0.05 floor avoids dividing by zero.
	 */
	public static void dropdown(Canvas canvas, Font font, Style style, int width, int height,
			String text, HudStyleCatalog.DropdownStyle preset, boolean open, boolean hovered) {
		if (width <= 0 || height <= 0) {
			return;
		}
		HudControlRenderer.Rect bounds = new HudControlRenderer.Rect(0, 0, width, height);
		HudControlRenderer.Rect header = HudDropdownRenderer.control(
				canvas,
				bounds,
				style.palette(),
				preset,
				open,
				hovered
		);
		label(canvas, font, style.scaled(Math.min(1.0, height / Math.max(0.05, style.fontSize()))), header, text, false);
	}

	/**
	 * The wrap width is in unscaled font units, so it is the bounds width divided by the scale.
	 * With lineHeight 9, fontSize 18, width 100 and height 40, the scale is 2, wrapping happens at
	 * 50, and each line takes 18 units. Only two lines fit, and drawing stops at the first line
	 * that would overflow. The 0.01 tolerance keeps a line that ends exactly on the bottom edge
	 * despite floating-point rounding.
	 */
	public static void wrappedText(Canvas canvas, Font font, Style style,
			HudControlRenderer.Rect bounds, String text) {
		if (text == null || text.isBlank() || bounds.width() <= 0.0 || bounds.height() <= 0.0) {
			return;
		}
		float scale = (float) Math.max(0.05, style.fontSize() / font.lineHeight);
		int wrapWidth = Math.max(1, (int) Math.floor(bounds.width() / scale));
		double y = bounds.y();
		double lineHeight = font.lineHeight * scale;
		for (Component line : StyledText.wrap(font, text, style.fontStyle(), wrapWidth)) {
			if (y + lineHeight > bounds.bottom() + 0.01) {
				break;
			}
			canvas.text(line, bounds.x(), y, scale, style.textColor());
			y += lineHeight;
		}
	}

	public static void placeholder(Canvas canvas, Font font, String text, int width, int height) {
		// A fixed-colour fill covers the whole widget on layer 0, with its corners listed
		// counter-clockwise from the top-left.
		canvas.quad(0.0, 0.0, 0.0, height, width, height, width, 0.0, 0x66374756, 0);
		// Text only appears when both sides exceed 8. It is inset 4 units, drawn at scale 1 and
		// fitted to width - 8.
		if (width > 8 && height > 8) {
			canvas.text(StyledText.fit(font, text, "regular", width - 8), 4.0, 4.0, 1.0f, 0xffffffff);
		}
	}

	/**
	 * Shape quads are forwarded to the GUI canvas from HudControlRenderer, so only textures and
	 * text are handled here.
	 */
	public static Canvas gui(GuiGraphics graphics, Font font) {
		HudControlRenderer.Canvas shapes = HudControlRenderer.gui(graphics);
		return new Canvas() {
			@Override
			public void quad(double x1, double y1, double x2, double y2,
					double x3, double y3, double x4, double y4, int color, int layer) {
				shapes.quad(x1, y1, x2, y2, x3, y3, x4, y4, color, layer);
			}

			@Override
			public void draw(GuiTextureRegion region, int x, int y, int width, int height) {
				// Flush pending GUI draws and set standard alpha blending before drawing the texture.
				graphics.flush();
				RenderSystem.enableBlend();
				RenderSystem.blendFuncSeparate(
						GlStateManager.SourceFactor.SRC_ALPHA,
						GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
						GlStateManager.SourceFactor.ONE,
						GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
				);
				// The finally block restores the default blend function and disables blending even
				// if the region draw throws, so later GUI draws are not left blending.
				try {
					region.draw(graphics, x, y, width, height);
				} finally {
					RenderSystem.defaultBlendFunc();
					RenderSystem.disableBlend();
				}
			}

			@Override
			public void text(Component text, double x, double y, float scale, int color) {
				// Pushing and popping in try/finally keeps the GUI pose stack balanced. The z
				// offset of 1 lifts text over shapes drawn at the same depth.
				graphics.pose().pushPose();
				try {
					graphics.pose().translate(x, y, 1.0f);
					graphics.pose().scale(scale, scale, 1.0f);
					graphics.drawString(font, text, 0, 0, color, false);
				} finally {
					graphics.pose().popPose();
				}
			}
		};
	}

	/**
	 * The pose is read from poses.last() on every call, so drawing uses whatever transform is
	 * current when each call is made, not when the canvas was created. Render types come from
	 * SurfaceTypes, and only text uses the light value.
	 */
	public static Canvas surface(PoseStack poses, MultiBufferSource buffers, Font font,
			float depth, float layerStep, float textDepth, int light) {
		return new Canvas() {
			@Override
			public void quad(double x1, double y1, double x2, double y2,
					double x3, double y3, double x4, double y4, int color, int layer) {
				VertexConsumer vertices = buffers.getBuffer(SurfaceTypes.COLOR);
				Matrix4f matrix = poses.last().pose();
				// Each layer is offset by layerStep from the base depth; for example, depth 0.01,
				// layerStep 0.001 and layer 2 give z = 0.012.
				float z = depth + layer * layerStep;
				vertices.addVertex(matrix, (float) x1, (float) y1, z).setColor(color);
				vertices.addVertex(matrix, (float) x2, (float) y2, z).setColor(color);
				vertices.addVertex(matrix, (float) x3, (float) y3, z).setColor(color);
				vertices.addVertex(matrix, (float) x4, (float) y4, z).setColor(color);
			}

			@Override
			public void draw(GuiTextureRegion region, int x, int y, int width, int height) {
				if (width <= 0 || height <= 0) {
					return;
				}
				VertexConsumer vertices = buffers.getBuffer(SurfaceTypes.texture(region.texture()));
				Matrix4f matrix = poses.last().pose();
				// Pixel coordinates are normalised by the texture size; for u=16, width=32 and
				// textureWidth=256, this gives u0=0.0625 and u1=0.1875.
				float u0 = (float) region.u() / region.textureWidth();
				float v0 = (float) region.v() / region.textureHeight();
				float u1 = (float) (region.u() + region.width()) / region.textureWidth();
				float v1 = (float) (region.v() + region.height()) / region.textureHeight();
				// Texture quads always sit at the base depth, whatever the layer, with vertices
				// ordered top-left, bottom-left, bottom-right, top-right.
				vertices.addVertex(matrix, x, y, depth).setUv(u0, v0);
				vertices.addVertex(matrix, x, y + height, depth).setUv(u0, v1);
				vertices.addVertex(matrix, x + width, y + height, depth).setUv(u1, v1);
				vertices.addVertex(matrix, x + width, y, depth).setUv(u1, v0);
			}

			@Override
			public void text(Component text, double x, double y, float scale, int color) {
				// The pose matrix is copied so that the text translate and scale do not alter the
				// stack's current entry.
				Matrix4f matrix = new Matrix4f(poses.last().pose())
						.translate((float) x, (float) y, textDepth)
						.scale(scale, scale, 1.0f);
				font.drawInBatch(text, 0.0f, 0.0f, color, false, matrix, buffers, Font.DisplayMode.NORMAL, 0, light);
			}
		};
	}

	/**
	 * Draws the same controls through lit render types with a fixed UV and the given light level.
	 */
	public static Canvas litSurface(PoseStack poses, MultiBufferSource buffers, Font font,
			float depth, float layerStep, float textDepth, int light) {
		return new Canvas() {
			@Override
			public void quad(double x1, double y1, double x2, double y2,
					double x3, double y3, double x4, double y4, int color, int layer) {
				VertexConsumer vertices = buffers.getBuffer(LitSurfaceRenderTypes.color());
				Matrix4f matrix = poses.last().pose();
				float z = depth + layer * layerStep;
				// Every colour vertex gets the same fixed UV of 0.5 and the caller's light.
				vertices.addVertex(matrix, (float) x1, (float) y1, z).setColor(color).setUv(0.5f, 0.5f).setLight(light);
				vertices.addVertex(matrix, (float) x2, (float) y2, z).setColor(color).setUv(0.5f, 0.5f).setLight(light);
				vertices.addVertex(matrix, (float) x3, (float) y3, z).setColor(color).setUv(0.5f, 0.5f).setLight(light);
				vertices.addVertex(matrix, (float) x4, (float) y4, z).setColor(color).setUv(0.5f, 0.5f).setLight(light);
			}

			@Override
			public void draw(GuiTextureRegion region, int x, int y, int width, int height) {
				if (width <= 0 || height <= 0) {
					return;
				}
				VertexConsumer vertices = buffers.getBuffer(LitSurfaceRenderTypes.texture(region.texture()));
				Matrix4f matrix = poses.last().pose();
				float u0 = (float) region.u() / region.textureWidth();
				float v0 = (float) region.v() / region.textureHeight();
				float u1 = (float) (region.u() + region.width()) / region.textureWidth();
				float v1 = (float) (region.v() + region.height()) / region.textureHeight();
				// A colour of -1 is opaque white, so the texture is drawn untinted.
				vertices.addVertex(matrix, x, y, depth).setColor(-1).setUv(u0, v0).setLight(light);
				vertices.addVertex(matrix, x, y + height, depth).setColor(-1).setUv(u0, v1).setLight(light);
				vertices.addVertex(matrix, x + width, y + height, depth).setColor(-1).setUv(u1, v1).setLight(light);
				vertices.addVertex(matrix, x + width, y, depth).setColor(-1).setUv(u1, v0).setLight(light);
			}

			@Override
			public void text(Component text, double x, double y, float scale, int color) {
				Matrix4f matrix = new Matrix4f(poses.last().pose())
						.translate((float) x, (float) y, textDepth)
						.scale(scale, scale, 1.0f);
				font.drawInBatch(text, 0.0f, 0.0f, color, false, matrix, buffers, Font.DisplayMode.NORMAL, 0, light);
			}
		};
	}

	private static void label(Canvas canvas, Font font, Style style,
			HudControlRenderer.Rect bounds, String text, boolean centered) {
		// Callers using this overload always get vertical centring.
		label(canvas, font, style, bounds, text, centered, true);
	}

	/**
	 * Font size becomes a scale relative to lineHeight, with a floor of 0.05. Centred labels are
	 * also capped so that one line fits the bounds height. The text is fitted to the width in
	 * unscaled units, and an empty result draws nothing. With bounds 60x20, fontSize 9 and
	 * lineHeight 9, the scale is 1; a text width of 30 gives an x offset of 15, and middle gives y
	 * = (20 - 9) / 2 = 5.5. When the text is taller than the bounds, the max clamp starts it at
	 * the top.
	 */
	private static void label(Canvas canvas, Font font, Style style,
			HudControlRenderer.Rect bounds, String text, boolean centered, boolean middle) {
		if (text.isBlank() || bounds.width() <= 0.0 || bounds.height() <= 0.0) {
			return;
		}
		float scale = (float) Math.max(0.05, style.fontSize() / font.lineHeight);
		if (centered) {
			scale = (float) Math.min(scale, bounds.height() / font.lineHeight);
		}
		int wrapWidth = Math.max(1, (int) Math.floor(bounds.width() / scale));
		Component fitted = StyledText.fit(font, text, style.fontStyle(), wrapWidth);
		if (fitted.getString().isEmpty()) {
			return;
		}
		double x = bounds.x() + (centered ? (bounds.width() - font.width(fitted) * scale) / 2.0 : 0.0);
		double y = bounds.y() + (middle ? Math.max(0.0, (bounds.height() - font.lineHeight * scale) / 2.0) : 0.0);
		canvas.text(fitted, x, y, scale, style.textColor());
	}

	/**
	 * The class extends RenderStateShard so it can read the protected shader, transparency, cull
	 * and depth constants. Both the colour and texture types draw translucent quads with no
	 * culling and LEQUAL depth testing.
	 */
	private static final class SurfaceTypes extends RenderStateShard {

		private static final RenderType COLOR = RenderType.create(
				"gadgetsngizmos_widget_color",
				DefaultVertexFormat.POSITION_COLOR,
				VertexFormat.Mode.QUADS,
				1536,
				false,
				false,
				RenderType.CompositeState.builder()
						.setShaderState(POSITION_COLOR_SHADER)
						.setTransparencyState(TRANSLUCENT_TRANSPARENCY)
						.setCullState(NO_CULL)
						.setDepthTestState(LEQUAL_DEPTH_TEST)
						.createCompositeState(false));
		/**
		 * One RenderType per texture is created on first use and reused afterwards, so repeated
		 * draws of a texture map to the same instance.
		 */
		private static final Map<ResourceLocation, RenderType> TEXTURES = new HashMap<>();

		private SurfaceTypes() {
			super("gadgetsngizmos_widget", () -> {}, () -> {});
		}

		private static RenderType texture(ResourceLocation texture) {
			return TEXTURES.computeIfAbsent(texture, key -> RenderType.create(
					"gadgetsngizmos_widget_texture",
					DefaultVertexFormat.POSITION_TEX,
					VertexFormat.Mode.QUADS,
					1536,
					false,
					false,
					RenderType.CompositeState.builder()
							.setShaderState(POSITION_TEX_SHADER)
							.setTextureState(new RenderStateShard.TextureStateShard(key, false, false))
							.setTransparencyState(TRANSLUCENT_TRANSPARENCY)
							.setCullState(NO_CULL)
							.setDepthTestState(LEQUAL_DEPTH_TEST)
							.createCompositeState(false)));
		}
	}

	public record Style(
			HudControlRenderer.Palette palette,
			double fontSize,
			String fontStyle,
			int textColor,
			HudStyleCatalog.ControlStyle control,
			HudStyleCatalog.ProgressStyle progress,
			boolean checkbox,
			// Left unscaled by scaled(); painted at the coordinates it is given.
			GuiNineSlice textInput) {

		/**
		 * Only the font size and the palette's borderWidth, radius and scale are multiplied;
		 * colours, control styles, the checkbox flag and textInput are kept. A factor of 0.5 turns
		 * fontSize 16 and borderWidth 2 into 8 and 1.
		 */
		public Style scaled(double scale) {
			HudControlRenderer.Palette p = palette;
			return new Style(
					new HudControlRenderer.Palette(
							p.background(), p.accent(), p.gradient(), p.track(), p.border(),
							p.borderWidth() * scale, p.radius() * scale, p.scale() * scale
					),
					fontSize * scale, fontStyle, textColor, control, progress, checkbox, textInput
			);
		}
	}
}

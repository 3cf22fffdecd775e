/*
 * Applies colour ramps to HUD widget drawing. draw wraps a canvas so that a painter callback gets
 * gradient paints for properties that have a ramp, and per-glyph coloured text when a "Color" ramp
 * exists. quad turns a non-solid paint into narrow solid vertical strips. Axis-aligned rectangles
 * are drawn directly, and other shapes go through clipped and clip, which cut the quad to each
 * strip and draw the result as a triangle fan.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;
import com.solraro.gadgetsandgizmos.lib.color.ColorPaint;
import com.solraro.gadgetsandgizmos.lib.color.ColorRamp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public final class HudWidgetPaint {
	private HudWidgetPaint() {
	}

	/**
	 * With no ramps or a non-positive width, the painter gets the original canvas. Otherwise, box
	 * mode makes BackgroundColor use the Color ramp, and a gradient spans the given width.
	 * Properties without a ramp fall through to the wrapped canvas, and quad and draw calls pass
	 * straight through.
	 */
	public static void draw(HudWidgetRenderer.Canvas canvas, Font font, int width, HudWidgetRenderer.Style style, Map<String, ColorRamp> paints, boolean box, BiConsumer<HudWidgetRenderer.Canvas, HudWidgetRenderer.Style> painter) {
		if (paints.isEmpty() || width <= 0) {
			painter.accept(canvas, style);
			return;
		}
		painter.accept(new HudWidgetRenderer.Canvas() {
			@Override
			public ColorPaint paint(String property, int fallback) {
				ColorRamp ramp = paints.get(box && "BackgroundColor".equals(property) ? "Color" : property);
				return ramp == null ? canvas.paint(property, fallback) : ColorPaint.gradient(ramp, width);
			}

			@Override
			public void quad(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, int color, int layer) {
				canvas.quad(x1, y1, x2, y2, x3, y3, x4, y4, color, layer);
			}

			@Override
			public void draw(GuiTextureRegion region, int x, int y, int w, int h) {
				canvas.draw(region, x, y, w, h);
			}

			@Override
			public void text(Component text, double x, double y, float scale, int color) {
				// Text is recoloured only when a Color ramp exists; glyph colours are measured
				// from x so they line up with the widget's other gradients.
				canvas.text(paints.containsKey("Color") ? HudWidgetPaint.text(font, text, paints.get("Color"), x, scale, width) : text, x, y, scale, color);
			}
		}, style);
	}

	public static void quad(HudControlRenderer.Canvas canvas, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, ColorPaint paint, int layer) {
		if (paint instanceof ColorPaint.Solid solid) {
			canvas.quad(x1, y1, x2, y2, x3, y3, x4, y4, solid.color(), layer);
			return;
		}
		// Gradients are drawn as vertical strips, each sampled at its centre
		double min = Math.min(Math.min(x1, x2), Math.min(x3, x4));
		double max = Math.max(Math.max(x1, x2), Math.max(x3, x4));
		// One strip per pixel of horizontal span, capped at 100 and at least 1, e.g. a 250.3 span
		// gives 100 strips about 2.5 wide, and a 0.4 span gives 1.
		int strips = Math.min(100, Math.max(1, (int)Math.ceil(max - min)));
		for (int idx = 0; idx < strips; idx++) {
			double left = min + (max - min) * idx / strips;
			double right = min + (max - min) * (idx + 1) / strips;
			int color = paint.sample((left + right) / 2);
			// Fully transparent strips are skipped.
			if (color >>> 24 != 0) {
				// Fast path when both left vertices share an x, both right vertices share an x,
				// and the outer and inner vertex pairs share a y; it is mirrored when x1 lies
				// right of x3 so the vertex order is kept.
				if (x1 == x2 && x3 == x4 && y1 == y4 && y2 == y3) {
					if (x1 <= x3) canvas.quad(left, y1, left, y2, right, y3, right, y4, color, layer);
					else canvas.quad(right, y1, right, y2, left, y3, left, y4, color, layer);
				}
				else clipped(canvas, left, right, new double[] {x1, y1, x2, y2, x3, y3, x4, y4}, color, layer);
			}
		}
	}

	/**
	 * Splits the text into one component per code point with its original style. Each glyph is
	 * coloured by sampling the ramp at its centre divided by the width (at least 1), dropping the
	 * alpha; e.g. x 0, width 100 and a 6-wide glyph sample at 0.03. The one-element array lets the
	 * lambda advance the running x.
	 */
	public static Component text(Font font, Component text, ColorRamp ramp, double x, float scale, double width) {
		MutableComponent res = Component.empty();
		double[] advance = new double[] {x};
		text.visit((style, part) -> {
			part.codePoints().forEach(codePoint -> {
				String glyph = Character.toString(codePoint);
				double glyphWidth = font.getSplitter().stringWidth(Component.literal(glyph).setStyle(style)) * scale;
				res.append(Component.literal(glyph).setStyle(style.withColor(ramp.sample((advance[0] + glyphWidth / 2) / Math.max(1, width)) & 0xFFFFFF)));
				advance[0] += glyphWidth;
			});
			return Optional.empty();
		}, Style.EMPTY);
		return res;
	}

	private static void clipped(HudControlRenderer.Canvas canvas, double left, double right, double[] quad, int color, int layer) {
		double min = Math.min(Math.min(quad[0], quad[2]), Math.min(quad[4], quad[6]));
		double max = Math.max(Math.max(quad[0], quad[2]), Math.max(quad[4], quad[6]));
		// Quads wholly outside the strip are skipped; quads wholly inside are drawn unchanged.
		if (max <= left || min >= right) return;
		if (min >= left && max <= right) {
			canvas.quad(quad[0], quad[1], quad[2], quad[3], quad[4], quad[5], quad[6], quad[7], color, layer);
			return;
		}
		List<Point> polygon = new ArrayList<>();
		for (int idx = 0; idx < 8; idx += 2) polygon.add(new Point(quad[idx], quad[idx + 1]));
		// Keeps x >= left, then x <= right; a result with fewer than three points draws nothing.
		polygon = clip(clip(polygon, left, true), right, false);
		// Fan-triangulate the clipped polygon, using degenerate quads as triangles
		for (int idx = 1; idx + 1 < polygon.size(); idx++) {
			Point origin = polygon.getFirst();
			Point second = polygon.get(idx);
			Point third = polygon.get(idx + 1);
			canvas.quad(origin.x(), origin.y(), second.x(), second.y(), third.x(), third.y(), third.x(), third.y(), color, layer);
		}
	}

	/**
	 * Does one pass against a vertical line. Starting from the last vertex closes the polygon. An
	 * edge that crosses the line adds the crossing point, and a vertex on the kept side is then
	 * added. A crossing means the two x values differ, so the division never divides by zero.
	 */
	private static List<Point> clip(List<Point> polygon, double edge, boolean lower) {
		List<Point> res = new ArrayList<>();
		if (polygon.isEmpty()) return res;
		Point prev = polygon.getLast();
		boolean prevInside = lower ? prev.x() >= edge : prev.x() <= edge;
		for (Point point : polygon) {
			boolean inside = lower ? point.x() >= edge : point.x() <= edge;
			if (inside != prevInside) {
				double amount = (edge - prev.x()) / (point.x() - prev.x());
				res.add(new Point(edge, prev.y() + (point.y() - prev.y()) * amount));
			}
			if (inside) res.add(point);
			prev = point;
			prevInside = inside;
		}
		return res;
	}

	private record Point(double x, double y) {
	}
}

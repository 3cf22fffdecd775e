/*
 * Draws one remote view's control overlay, either as GUI at a screen position or projected onto a
 * surface through a PoseStack. Every render calls prepare, which peeks at the source without
 * starting a stream, records the reference and recomputes the layout. Mouse methods take
 * coordinates as fractions of the widget and respond only after a render has found a controllable
 * source. The overlay is always laid out near 640x360 and then scaled.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solraro.gadgetsandgizmos.lib.view.ControlledViewSource;
import com.solraro.gadgetsandgizmos.lib.view.ViewControlAction;
import com.solraro.gadgetsandgizmos.lib.view.ViewControlInput;
import com.solraro.gadgetsandgizmos.lib.view.ViewReference;
import com.solraro.gadgetsandgizmos.lib.view.ViewSource;

import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

/** Scaled, retained controls for one remote view widget. */
public final class ViewFeedControls {

	private final ViewControlPanel controls = new ViewControlPanel();
	/**
	 * Scale and virtual size from the last successful prepare, which the mouse methods also use.
	 */
	private Layout layout = layout(640, 360);
	private ViewReference source;

	/** Returns a layout that scales a 640x360 reference overlay to fit the given size. */
	public static Layout layout(final int width, final int height) {
		// Fits the shorter relative side. Example: 320x360 gives scale min(0.5, 1) = 0.5 and a
		// layout of 640x720.
		final var scale = Math.min(Math.max(1, width) / 640f, Math.max(1, height) / 360f);
		return new Layout(scale, Math.max(1, Math.round(width / scale)), Math.max(1, Math.round(height / scale)));
	}

	public void render(final GuiGraphics graphics, final Font font, final ViewReference ref, final int x, final int y, final int width, final int height,
			final BiConsumer<ViewControlAction, ViewControlInput> actions) {
		final var camera = prepare(ref, width, height, actions);
		if (camera == null)
			return;
		// Flushes pending GUI draws so they are not drawn under this transform.
		graphics.flush();
		graphics.pose().pushPose();
		try {
			graphics.pose().translate(x, y, 1f);
			graphics.pose().scale(layout.scale(), layout.scale(), 1f);
			controls.renderOverlay(graphics, font, 0, 0, layout.width(), layout.height(), camera.viewControlState(), input -> actions.accept(ViewControlAction.CONTROL, input));
			graphics.flush();
		} finally {
			graphics.pose().popPose();
		}
	}

	/** Renders the controls in projected face space at full brightness. */
	public void renderSurface(final Font font, final ViewReference ref, final int width, final int height, final float z, final PoseStack stack,
			final MultiBufferSource buffers, final BiConsumer<ViewControlAction, ViewControlInput> actions) {
		renderSurface(font, ref, width, height, z, stack, buffers, 0xf000f0, actions);
	}

	/** Renders the controls in projected face space using the caller's lighting. */
	public void renderSurface(final Font font, final ViewReference ref, final int width, final int height, final float z, final PoseStack stack,
			final MultiBufferSource buffers, final int light,
			final BiConsumer<ViewControlAction, ViewControlInput> actions) {
		final var camera = prepare(ref, width, height, actions);
		if (camera == null)
			return;
		stack.pushPose();
		try {
			stack.scale(layout.scale(), layout.scale(), 1f);
			controls.renderOverlay(new ProjectedViewControlCanvas(stack, buffers, ResourceLocation.withDefaultNamespace("textures/misc/white.png"), z - .2f, light), font, 0, 0,
					layout.width(), layout.height(), camera.viewControlState(), input -> actions.accept(ViewControlAction.CONTROL, input));
		} finally {
			stack.popPose();
		}
	}

	public boolean mouseClicked(final double x, final double y, final int button) {
		// x and y are fractions of the widget; with a layout width of 640, an x of 0.5 becomes
		// 320.
		return source != null && controls.mouseClicked(x * layout.width(), y * layout.height(), button);
	}

	public boolean mouseDragged(final double x, final double y) {
		return source != null && controls.mouseDragged(x * layout.width(), y * layout.height());
	}

	public boolean isDragging() {
		return controls.isDragging();
	}

	public void mouseReleased() {
		controls.mouseReleased();
	}

	/**
	 * Clears the panel whenever the source cannot be controlled or the size is not positive, so
	 * later mouse input is refused.
	 */
	private ControlledViewSource prepare(final ViewReference ref, final int width, final int height, final BiConsumer<ViewControlAction, ViewControlInput> actions) {
		final var resolved = StreamedViewClient.peek(ref, Minecraft.getInstance().level);
		if (!(resolved instanceof ControlledViewSource camera) || width <= 0 || height <= 0) {
			controls.setSource(null);
			source = null;
			return null;
		}
		source = ref;
		controls.setSource(ref);
		layout = layout(width, height);
		// Take control is offered only for local sources, never for streamed scenes.
		controls.setTakeControlAction(StreamedViewClient.isStreamed(resolved) ? null : () -> actions.accept(ViewControlAction.TAKE_CONTROL, null));
		// Interact is offered only when the reference is in the player's current dimension.
		controls.setInteractAction(ref.isInDimension(Minecraft.getInstance().level) ? () -> actions.accept(ViewControlAction.INTERACT, null) : null);
		return camera;
	}

	public record Layout(float scale, int width, int height) {}
}

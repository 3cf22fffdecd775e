/*
 * Routes ComputerCraft's fixed-width font renderer through ComputerCraftTerminalRenderer for
 * active terminals. The foreground, background and cursor draw methods are each intercepted at
 * their start. For an active terminal, the custom renderer emits quads through an adapter onto
 * FixedWidthFontRenderer's own static quad method and the original is cancelled. Inactive
 * terminals are drawn normally.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.render.ComputerCraftTerminalRenderer;

import dan200.computercraft.client.FrameInfo;
import dan200.computercraft.client.render.text.FixedWidthFontRenderer;
import dan200.computercraft.core.terminal.Terminal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = FixedWidthFontRenderer.class, remap = false)
public abstract class ComputerCraftFixedFontColorsMixin {
	@Shadow
	private static void quad(final FixedWidthFontRenderer.QuadEmitter output, final float x1,
			final float y1, final float x2, final float y2, final float z, final int color,
			final float u1, final float v1, final float u2, final float v2, final int lightmap) {
		throw new AssertionError();
	}

	// Full-bright lightmap
	private static ComputerCraftTerminalRenderer.Quad emitter(
			final FixedWidthFontRenderer.QuadEmitter output) {
		// Every quad gets z 0 and the packed full-bright lightmap, and its color is passed through
		// without conversion.
		return (x1, y1, x2, y2, color, u1, v1, u2, v2) ->
				quad(output, x1, y1, x2, y2, 0f, color, u1, v1, u2, v2, 0x00F000F0);
	}

	@Inject(method = "drawTerminalForeground", at = @At("HEAD"), cancellable = true)
	private static void gadgetsngizmos$foreground(final FixedWidthFontRenderer.QuadEmitter output,
			final float x, final float y, final Terminal terminal, final CallbackInfo callback) {
		// An inactive terminal returns before cancelling, leaving ComputerCraft's drawing in
		// place.
		if (!ComputerCraftTerminalRenderer.active(terminal)) return;
		ComputerCraftTerminalRenderer.foreground(terminal, x, y, emitter(output));
		callback.cancel();
	}

	@Inject(method = "drawTerminalBackground", at = @At("HEAD"), cancellable = true)
	private static void gadgetsngizmos$background(final FixedWidthFontRenderer.QuadEmitter output,
			final float x, final float y, final Terminal terminal, final float marginTop,
			final float marginBottom, final float marginLeft, final float marginRight,
			final CallbackInfo callback) {
		if (!ComputerCraftTerminalRenderer.active(terminal)) return;
		// Margins are forwarded as given, so the custom background fills the same area.
		ComputerCraftTerminalRenderer.background(terminal, x, y, marginTop, marginBottom, marginLeft,
				marginRight, emitter(output));
		callback.cancel();
	}

	@Inject(method = "drawCursor", at = @At("HEAD"), cancellable = true)
	private static void gadgetsngizmos$cursor(final FixedWidthFontRenderer.QuadEmitter output,
			final float x, final float y, final Terminal terminal, final CallbackInfo callback) {
		if (!ComputerCraftTerminalRenderer.active(terminal)) return;
		// The cursor is drawn only during the on phase of ComputerCraft's global blink. The
		// original is cancelled in both phases, so it never draws its own cursor for an active
		// terminal.
		if (FrameInfo.getGlobalCursorBlink())
			ComputerCraftTerminalRenderer.cursor(terminal, x, y, emitter(output));
		callback.cancel();
	}
}

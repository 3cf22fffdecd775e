/*
 * Routes ComputerCraft's direct fixed-width font renderer through ComputerCraftTerminalRenderer
 * for terminals that renderer reports as active. The foreground, background and cursor draw
 * methods are each intercepted at their start. For an active terminal, the custom renderer draws
 * through a Quad adapter over the caller's QuadEmitter and the original method is cancelled.
 * Inactive terminals are drawn by ComputerCraft as usual. The adapter always passes z as 0 and
 * converts the color when the renderer's own quad method has the checked signature.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.render.ComputerCraftTerminalRenderer;
import com.solraro.gadgetsandgizmos.lib.compat.MixinCompatibility;

import dan200.computercraft.client.render.text.DirectFixedWidthFontRenderer;
import dan200.computercraft.core.terminal.Terminal;

import java.nio.ByteOrder;

import net.minecraft.util.FastColor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DirectFixedWidthFontRenderer.class, remap = false)
public abstract class ComputerCraftDirectFontColorsMixin {
	/**
	 * Evaluated once when the class loads, this is true when DirectFixedWidthFontRenderer declares
	 * a quad method matching that descriptor.
	 */
	@Unique
	private static final boolean gadgetsngizmos$nativeColors = MixinCompatibility.hasMethod(
			"dan200.computercraft.client.render.text.DirectFixedWidthFontRenderer", "quad",
			"(Ldan200/computercraft/client/render/text/DirectFixedWidthFontRenderer$QuadEmitter;FFFFIFFFF)V");

	private static ComputerCraftTerminalRenderer.Quad emitter(
			final DirectFixedWidthFontRenderer.QuadEmitter output) {
		// A new adapter is built for each draw call and is bound to that call's output.
		return (x1, y1, x2, y2, color, u1, v1, u2, v2) -> {
			// Convert ARGB to ABGR in native byte order when the renderer expects it
			if (gadgetsngizmos$nativeColors) {
				color = FastColor.ABGR32.fromArgb32(color);
				// fromArgb32 swaps the red and blue bytes, and on a big-endian machine the whole
				// int is then byte-reversed. For example, 0xFF112233 becomes 0xFF332211, then
				// 0x112233FF on big-endian.
				if (ByteOrder.nativeOrder() != ByteOrder.LITTLE_ENDIAN)
					color = Integer.reverseBytes(color);
			}
			output.quad(x1, y1, x2, y2, 0f, color, u1, v1, u2, v2);
		};
	}

	@Inject(method = "drawTerminalForeground", at = @At("HEAD"), cancellable = true)
	private static void gadgetsngizmos$foreground(final DirectFixedWidthFontRenderer.QuadEmitter output,
			final float x, final float y, final Terminal terminal, final CallbackInfo callback) {
		// For an inactive terminal this returns before cancelling, so ComputerCraft draws it
		// normally.
		if (!ComputerCraftTerminalRenderer.active(terminal)) return;
		ComputerCraftTerminalRenderer.foreground(terminal, x, y, emitter(output));
		// Cancelling at HEAD means the original never runs, so it cannot draw over the custom
		// output.
		callback.cancel();
	}

	@Inject(method = "drawTerminalBackground", at = @At("HEAD"), cancellable = true)
	private static void gadgetsngizmos$background(final DirectFixedWidthFontRenderer.QuadEmitter output,
			final float x, final float y, final Terminal terminal, final float marginTop,
			final float marginBottom, final float marginLeft, final float marginRight,
			final CallbackInfo callback) {
		if (!ComputerCraftTerminalRenderer.active(terminal)) return;
		// Margins are passed through unchanged, so the custom background covers the same area the
		// original would.
		ComputerCraftTerminalRenderer.background(terminal, x, y, marginTop, marginBottom, marginLeft,
				marginRight, emitter(output));
		callback.cancel();
	}

	@Inject(method = "drawCursor", at = @At("HEAD"), cancellable = true)
	private static void gadgetsngizmos$cursor(final DirectFixedWidthFontRenderer.QuadEmitter output,
			final float x, final float y, final Terminal terminal, final CallbackInfo callback) {
		if (!ComputerCraftTerminalRenderer.active(terminal)) return;
		// The cursor is drawn on every call here, with no blink check before it.
		ComputerCraftTerminalRenderer.cursor(terminal, x, y, emitter(output));
		callback.cancel();
	}
}

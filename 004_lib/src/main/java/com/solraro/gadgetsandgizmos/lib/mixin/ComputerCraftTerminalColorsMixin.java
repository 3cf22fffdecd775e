/*
 * Keeps a TerminalColors grid in step with every ComputerCraft Terminal and exposes it through
 * ComputerCraftTerminalAccess. Each mutation of the terminal is mirrored onto the grid: write,
 * blit, setLine, clear, clearLine, scroll, reset and resize. Most hooks sit at the method head, so
 * the shadowed cursor still holds its position from before the call. Setting the text or
 * background colour resets the matching grid colour to -1L and marks the terminal changed.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.compat.computercraft.ComputerCraftTerminalAccess;
import com.solraro.gadgetsandgizmos.lib.script.TerminalColors;

import dan200.computercraft.core.terminal.Terminal;

import java.nio.ByteBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Terminal.class, remap = false)
public abstract class ComputerCraftTerminalColorsMixin
		implements ComputerCraftTerminalAccess {
	@Shadow
	protected int width;
	@Shadow
	protected int height;
	@Shadow
	protected int cursorX;
	@Shadow
	protected int cursorY;
	@Unique
	private TerminalColors gadgetsngizmos$colors;

	/**
	 * The grid is created lazily on first use and sized from width and height at that moment.
	 * Every hook therefore goes through this getter rather than reading the field directly.
	 */
	@Override
	public TerminalColors terminalColors() {
		if (gadgetsngizmos$colors == null)
			gadgetsngizmos$colors = new TerminalColors(width, height);
		return gadgetsngizmos$colors;
	}

	@Inject(method = "resize", at = @At("RETURN"))
	private void gadgetsngizmos$resize(final int columns, final int rows,
			final CallbackInfo callback) {
		// Hooked at RETURN, after Terminal has applied the new size. It resizes the grid to the
		// requested columns and rows.
		terminalColors().resize(columns, rows);
	}

	@Inject(method = "write", at = @At("HEAD"))
	private void gadgetsngizmos$write(final String value, final CallbackInfo callback) {
		// Hooked at HEAD, so the cursor still marks where the text starts. For example, writing
		// "abc" with the cursor at (2, 0) passes start (2, 0) and length 3.
		terminalColors().write(cursorX, cursorY, value.length());
	}

	@Inject(method = "blit", at = @At("HEAD"))
	private void gadgetsngizmos$blit(final ByteBuffer text, final ByteBuffer foreground,
			final ByteBuffer background, final CallbackInfo callback) {
		// Cells covered by blit are painted with -1L for both colours, which is the same value the
		// colour setters restore. The length is the number of bytes remaining in the text buffer.
		terminalColors().paint(cursorX, cursorY, text.remaining(), -1L, -1L);
	}

	@Inject(method = "clear", at = @At("HEAD"))
	private void gadgetsngizmos$clear(final CallbackInfo callback) {
		terminalColors().clear();
	}

	@Inject(method = "clearLine", at = @At("HEAD"))
	private void gadgetsngizmos$clearLine(final CallbackInfo callback) {
		// The row cleared is the cursor row from before the original runs.
		terminalColors().clearLine(cursorY);
	}

	@Inject(method = "scroll", at = @At("HEAD"))
	private void gadgetsngizmos$scroll(final int lines, final CallbackInfo callback) {
		terminalColors().scroll(lines);
	}

	@Inject(method = "reset", at = @At("HEAD"))
	private void gadgetsngizmos$reset(final CallbackInfo callback) {
		terminalColors().reset();
	}

	@Inject(method = "setLine", at = @At("HEAD"))
	private void gadgetsngizmos$line(final int row, final String text,
			final String foreground, final String background, final CallbackInfo callback) {
		// The painted width is the longer of the two colour strings. For example, lengths 51 and
		// 49 paint 51 cells starting at column 0 of that row.
		terminalColors().paint(0, row, Math.max(foreground.length(), background.length()),
				-1L, -1L);
	}

	@Inject(method = "setTextColour", at = @At("HEAD"))
	private void gadgetsngizmos$front(final int color, final CallbackInfo callback) {
		final var colors = terminalColors();
		// Returning early when the colour is already -1L avoids marking the terminal changed when
		// nothing changed.
		if (colors.foreground() == -1L) return;
		colors.foreground(-1L);
		((Terminal)(Object)this).setChanged();
	}

	@Inject(method = "setBackgroundColour", at = @At("HEAD"))
	private void gadgetsngizmos$back(final int color, final CallbackInfo callback) {
		final var colors = terminalColors();
		// The background colour follows the same rule as the foreground: it is reset only when it
		// is not already -1L, and only then is the terminal marked changed.
		if (colors.background() == -1L) return;
		colors.background(-1L);
		((Terminal)(Object)this).setChanged();
	}
}

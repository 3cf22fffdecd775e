package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;

import java.util.Objects;

/**
 * Optional textured panel for help modals. Header and footer heights are given in the panel's
 * unscaled pixels.
 */
public record HelpModalAppearance(GuiTextureRegion panel, int headerHeight, int footerHeight,
								  int titleColor, int footerColor, float preferredScale) {
	public HelpModalAppearance {
		Objects.requireNonNull(panel, "panel");
		// The header must be at least 10 pixels, and the header plus footer must leave some panel
		// height for the body.
		if (headerHeight < 10 || footerHeight < 0 || headerHeight + footerHeight >= panel.height())
			throw new IllegalArgumentException("Invalid help frame dimensions");
		if (!Float.isFinite(preferredScale) || preferredScale <= 0.0f)
			throw new IllegalArgumentException("Preferred scale must be positive");
	}

	public GuiCanvasTransform transform(int canvasWidth, int canvasHeight) {
		// Fitting works from the panel's unscaled size, so header, footer and regions stay in
		// panel pixels.
		return GuiCanvasTransform.fit(panel.width(), panel.height(), canvasWidth, canvasHeight, 8, preferredScale);
	}

	/** A rectangle in the source panel's unscaled coordinate space. */
	public record Region(int x, int y, int width, int height) {
		/**
		 * Only the sign and size are checked here, not whether the region lies inside the panel.
		 */
		public Region {
			if (x < 0 || y < 0 || width <= 0 || height <= 0)
				throw new IllegalArgumentException("Invalid painted region");
		}
	}
}

/*
 * Holds the settings of one plume segment and supplies the merger's material rules: which segments
 * may share a volume, when a trail may continue across two segments, and how two palettes combine.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.solraro.gadgetsandgizmos.lib.color.ColorGradient;

/** Appearance parameters of one plume segment, used by the volume merger to decide which segments can share a volume. */
record PlumeAppearance(float reach, float radius, MetaballPlumeRenderer.Palette palette, float opacity,
		boolean metaballs, MetaballPlumeRenderer.Profile profile, MetaballPlumeRenderer.BlendMode blend) {
	static final PlumeVolumeMerger.Materials<PlumeAppearance> MATERIALS = new PlumeVolumeMerger.Materials<>() {
		@Override
		public PlumeAppearance trailMaterial(PlumeAppearance first, PlumeAppearance second, float split) {
			// A trail join needs matching profile, blend and metaball flag plus equal reach,
			// radius and opacity; otherwise it returns null.
			if (!compatible(first, second) || first.reach() != second.reach() || first.radius() != second.radius()
					|| first.opacity() != second.opacity())
				return null;
			if (first.palette().equals(second.palette()))
				return first;
			// Otherwise splices the palettes by sample position t from 0 to 1: with 5 samples and
			// split 0.5, indices 0 and 1 keep first's colors and indices 2 to 4 take second's.
			int[] samples = first.palette().samples().clone();
			for (int i = 0; i < samples.length; i++) {
				float t = (float)i / (samples.length - 1);
				if (t >= split)
					samples[i] = second.palette().samples()[i];
			}
			return new PlumeAppearance(first.reach(), first.radius(), new MetaballPlumeRenderer.Palette(samples),
				first.opacity(), first.metaballs(), first.profile(), first.blend());
		}

		@Override
		public boolean spatialFields(PlumeAppearance material) {
			// Only materials with the ION profile report spatial fields.
			return material.profile() == MetaballPlumeRenderer.Profile.ION;
		}

		@Override
		public boolean compatible(PlumeAppearance a, PlumeAppearance b) {
			return a.profile() == b.profile() && a.blend() == b.blend() && a.metaballs() == b.metaballs();
		}

		@Override
		public PlumeAppearance mix(PlumeAppearance a, PlumeAppearance b, float aWeight, float bWeight) {
			if (a.palette().equals(b.palette()))
				return a;
			int[] samples = new int[a.palette().samples().length];
			// The weight is b's share of the total, so weights 1 and 3 give 0.75; the 1e-5 floor
			// avoids dividing by zero when both weights are zero. Settings other than the palette
			// come from a.
			float weight = bWeight / Math.max(aWeight + bWeight, 1.0E-5F);
			for (int i = 0; i < samples.length; i++)
				samples[i] = ColorGradient.blend(a.palette().samples()[i], b.palette().samples()[i], weight);
			return new PlumeAppearance(a.reach(), a.radius(), new MetaballPlumeRenderer.Palette(samples),
				a.opacity(), a.metaballs(), a.profile(), a.blend());
		}
	};
}

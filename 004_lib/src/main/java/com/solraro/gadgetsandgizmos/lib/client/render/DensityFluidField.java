/*
 * Simulates a coarse 6×8×16 grid of dye fractions for a banded fluid inside bounds, with one
 * fraction per palette layer and each cell's fractions summing to 1. prepareTarget computes, for
 * the current gravity, each cell's filled share and its banded resting mix. update advances the
 * field toward that target in fixed one-second steps, advecting the dye along a wave-driven
 * velocity field. balance keeps each layer's total equal to its band's share of the volume. After
 * each update, per-cell RGB is rebuilt, and the sample methods read the grid by trilinear
 * interpolation.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.solraro.gadgetsandgizmos.lib.color.DensityColorPalette;
import com.solraro.gadgetsandgizmos.lib.color.WeightedColorGradient;
import com.solraro.gadgetsandgizmos.lib.geometry.BandedFluidMesh;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * Coarse grid of per-layer dye fractions.
 *
 * <p>Each volume cell stores one fraction per palette layer. The field relaxes toward
 * a gravity-banded target and is stirred by the frame's wave motion.</p>
 */
public final class DensityFluidField {
    /**
     * 6 × 8 × 16 gives 768 cells; cell index i = (z*HEIGHT + y)*WIDTH + x, so x varies fastest.
     * Both the constructor loop and lookup rely on this order.
     */
    private static final int WIDTH = 6, HEIGHT = 8, DEPTH = 16;
    private static final int CELLS = WIDTH * HEIGHT * DEPTH;

    private final AABB bounds;
    private final float fill;
    private final DensityColorPalette palette;
    private final int layers;

    /**
     * Stored as cell*layers + layer. next is the scratch buffer for step and is swapped with dye
     * after each step.
     */
    private float[] dye, next, target;
    /**
     * Share of each cell inside the filled volume, from 0 to 1. Cells under 1e-4 are treated as
     * empty by step and balance.
     */
    private final float[] occupancy = new float[CELLS];
    /**
     * mass is each layer's target total in cell units; totals and factors are scratch space for
     * balance.
     */
    private final float[] mass, totals, factors;
    private final float[] restoration, phaseSin, phaseCos, surfaceScores;
    private final float[] rgb = new float[CELLS * 3];
    private final float[] prevRgb = new float[CELLS * 3];
    /**
     * Cell-centre coordinates normalised to 0..1 across the bounds.
     */
    private final float[] x = new float[CELLS], y = new float[CELLS], z = new float[CELLS];
    private final float[] sinX = new float[CELLS], cosX = new float[CELLS];
    private final float[] sinY = new float[CELLS], cosY = new float[CELLS];
    private final float[] sinZ = new float[CELLS], cosZ = new float[CELLS];
    /**
     * Scratch output of lookup: the eight corner cell indices and their trilinear weights. lookup
     * overwrites them, so they must be read before the next lookup call.
     */
    private final int[] indices = new int[8];
    private final float[] weights = new float[8];
    /**
     * Gravity direction the current target was built for; a change larger than 1e-6 (squared)
     * triggers a rebuild.
     */
    private final Vector3f up = new Vector3f();
    /**
     * NaN makes the first update take the reset path.
     */
    private double stepTime = Double.NaN;
    private boolean settled = true;
    private long steps;

    public DensityFluidField(AABB bounds, float fill, DensityColorPalette palette) {
        // Rejects a NaN, zero, negative or above-1 fill and an empty palette, so the code below
        // can always index layer 0 and layer layers-1.
        if (!Float.isFinite(fill) || fill <= 0f || fill > 1f || palette.layers().isEmpty()) {
            throw new IllegalArgumentException("A dye field requires a positive fill and at least one layer");
        }
        this.bounds = bounds;
        this.fill = fill;
        this.palette = palette;
        layers = palette.layers().size();
        dye = new float[CELLS * layers];
        next = new float[dye.length];
        target = new float[dye.length];
        mass = new float[layers];
        totals = new float[layers];
        factors = new float[layers];
        restoration = new float[layers];
        phaseSin = new float[layers];
        phaseCos = new float[layers];
        surfaceScores = new float[layers];

        for (int layer = 0; layer < layers; layer++) {
            float immiscibility = 1f - palette.mobility(palette.layers().get(layer).color());
            // Less mobile colours are pulled back to the target harder. Mobility 0 gives 0.40 per
            // step, and mobility 1 gives 0.20.
            restoration[layer] = 0.20f + 0.20f * immiscibility;
            // Golden-angle phases offset each layer's surface pattern.
            phaseSin[layer] = (float) Math.sin(layer * 2.399963229728653);
            phaseCos[layer] = (float) Math.cos(layer * 2.399963229728653);
        }
        for (int z = 0, i = 0; z < DEPTH; z++) {
            for (int y = 0; y < HEIGHT; y++) {
                for (int x = 0; x < WIDTH; x++, i++) {
                    // Example: column 0 of 6 sits at 0.5/6 ≈ 0.083.
                    this.x[i] = (x + 0.5f) / WIDTH;
                    this.y[i] = (y + 0.5f) / HEIGHT;
                    this.z[i] = (z + 0.5f) / DEPTH;
                    // Precomputed trigonometric bases for the stirring velocity field.
                    sinX[i] = (float) Math.sin(Math.PI * this.x[i]);
                    cosX[i] = (float) Math.cos(Math.PI * this.x[i]);
                    sinY[i] = (float) Math.sin(Math.PI * this.y[i]);
                    cosY[i] = (float) Math.cos(Math.PI * this.y[i]);
                    sinZ[i] = (float) Math.sin(Math.PI * this.z[i]);
                    cosZ[i] = (float) Math.cos(Math.PI * this.z[i]);
                }
            }
        }
    }

    /**
     * Returns true when the RGB buffers changed, so that callers rebuild their colours.
     */
    public boolean update(DensityFluidMotion.Frame frame, double time) {
        if (!Double.isFinite(time)) time = 0.0;
        Vector3f gravity = frame.up().normalize();
        // On the first call, when time runs backwards, or after a gap over 10 s, the field snaps
        // straight to the target with no transition.
        if (!Double.isFinite(stepTime) || time < stepTime || time - stepTime > 10.0) {
            prepareTarget(gravity);
            System.arraycopy(target, 0, dye, 0, dye.length);
            updateRgb();
            System.arraycopy(rgb, 0, prevRgb, 0, rgb.length);
            stepTime = time;
            settled = true;
            return true;
        }

        boolean interacting = frame.mixing() > 0.002f || Math.abs(frame.waveX()) + Math.abs(frame.waveZ()) > 0.002f;
        // At rest with unchanged gravity, stepTime follows time, so motion starting later does not
        // replay a backlog of steps.
        if (settled && !interacting && up.distanceSquared(gravity) < 1e-6f) {
            stepTime = time;
            return false;
        }
        if (time - stepTime < 1.0) return false;

        // Re-project on a gravity change, then advance in fixed one-second steps, at most four per call.
        if (up.distanceSquared(gravity) > 1e-6f) prepareTarget(gravity);
        // The old colours are saved before stepping, so sample can interpolate from the last
        // result to the new one.
        System.arraycopy(rgb, 0, prevRgb, 0, rgb.length);
        int stepsThisFrame = 0;
        while (time - stepTime >= 1.0 && stepsThisFrame++ < 4) {
            stepTime += 1.0;
            step(frame, interacting);
        }
        // Backlog beyond four steps is dropped. Example: a 7.5 s gap runs four steps and then
        // resets stepTime to the current time.
        if (time - stepTime >= 1.0) stepTime = time;
        updateRgb();
        return true;
    }

    public boolean settled() {
        return settled;
    }

    /**
     * Blends the previous and current RGB by partialTick and then trilinearly, clamping each
     * channel to 0..255 in a packed 0xRRGGBB value.
     */
    public int sample(double px, double py, double pz, float partialTick) {
        lookup((float) ((px - bounds.minX) / bounds.getXsize()),
                (float) ((py - bounds.minY) / bounds.getYsize()),
                (float) ((pz - bounds.minZ) / bounds.getZsize()));
        float r = 0f, g = 0f, b = 0f;
        for (int corner = 0; corner < 8; corner++) {
            int rgbIndex = indices[corner] * 3;
            float weight = weights[corner];
            r += weight * (prevRgb[rgbIndex] + (rgb[rgbIndex] - prevRgb[rgbIndex]) * partialTick);
            g += weight * (prevRgb[rgbIndex + 1] + (rgb[rgbIndex + 1] - prevRgb[rgbIndex + 1]) * partialTick);
            b += weight * (prevRgb[rgbIndex + 2] + (rgb[rgbIndex + 2] - prevRgb[rgbIndex + 2]) * partialTick);
        }
        return Math.clamp(Math.round(r), 0, 255) << 16
                | Math.clamp(Math.round(g), 0, 255) << 8
                | Math.clamp(Math.round(b), 0, 255);
    }

    /** Picks a single palette colour per point instead of averaging the layers. */
    public int samplePalette(double px, double py, double pz) {
        float x = (float) ((px - bounds.minX) / bounds.getXsize());
        float y = (float) ((py - bounds.minY) / bounds.getYsize());
        float z = (float) ((pz - bounds.minZ) / bounds.getZsize());
        lookup(x, y, z);
        // Fixed spatial phase selects a layer by cumulative coverage.
        double phase = x * 1.913 + y * 0.713 + z * 3.137
                + 0.3 * Math.sin(Math.PI * 2.0 * (x - z));
        // selector is the fractional part of the phase, in [0,1). Example: fractions 0.3 and 0.7
        // with selector 0.5 fail on layer 0 (0.5 < 0.3 is false) and pick layer 1.
        float selector = (float) (phase - Math.floor(phase));
        float coverage = 0f;
        for (int layer = 0; layer < layers; layer++) {
            for (int corner = 0; corner < 8; corner++) {
                coverage += dye[indices[corner] * layers + layer] * weights[corner];
            }
            // The last-layer check covers cumulative sums that fall just short of 1.
            if (selector < coverage || layer == layers - 1) {
                return palette.layers().get(layer).color();
            }
        }
        return palette.layers().getLast().color();
    }

    /** Blends the layers whose phase-shaped scores are close to the strongest one at this point. */
    public int sampleSurface(double px, double py, double pz) {
        float x = (float) ((px - bounds.minX) / bounds.getXsize());
        float y = (float) ((py - bounds.minY) / bounds.getYsize());
        float z = (float) ((pz - bounds.minZ) / bounds.getZsize());
        lookup(x, y, z);
        double phase = (1.7 * x + 0.8 * y + 2.1 * z) * Math.PI
                + 0.35 * Math.sin(Math.PI * 2.0 * (x - z));
        float sinPhase = (float) Math.sin(phase), cosPhase = (float) Math.cos(phase);
        float centre = 0f;
        for (int layer = 0; layer < layers; layer++) {
            float value = 0f;
            for (int corner = 0; corner < 8; corner++) {
                value += dye[indices[corner] * layers + layer] * weights[corner];
            }
            // By the angle-sum identity, this equals 0.5 + 0.5·sin(phase + layer angle), so each
            // layer peaks at a different place along the phase.
            float shape = 0.5f + 0.5f * (sinPhase * phaseCos[layer] + cosPhase * phaseSin[layer]);
            // Raising shape to the fourth power sharpens the peaks, and 0.08 keeps a floor so a
            // layer with dye is never scored zero.
            surfaceScores[layer] = value * (0.08f + 0.92f * shape * shape * shape * shape);
            centre = Math.max(centre, surfaceScores[layer]);
        }
        if (centre <= 0f) return palette.layers().getLast().color();

        float r = 0f, g = 0f, b = 0f, total = 0f;
        for (int layer = 0; layer < layers; layer++) {
            // Layers whose score is at least 0.8 of the best are blended, with a smoothstep
            // weight. Example: a ratio of 0.9 gives edge 0.5 and weight 0.5. The strongest layer
            // always has weight 1, so total is never zero.
            float edge = Math.clamp((surfaceScores[layer] / centre - 0.80f) * 5f, 0f, 1f);
            float weight = edge * edge * (3f - 2f * edge);
            int color = palette.layers().get(layer).color();
            r += weight * (color >> 16 & 0xFF);
            g += weight * (color >> 8 & 0xFF);
            b += weight * (color & 0xFF);
            total += weight;
        }
        return Math.round(r / total) << 16
                | Math.round(g / total) << 8
                | Math.round(b / total);
    }

    /** Share of the occupied volume held by the given colour. */
    public double fraction(int color) {
        double matching = 0.0, total = 0.0;
        for (int cell = 0; cell < CELLS; cell++) {
            for (int layer = 0; layer < layers; layer++) {
                double amount = dye[cell * layers + layer] * occupancy[cell];
                total += amount;
                if (palette.layers().get(layer).color() == (color & 0xFFFFFF)) matching += amount;
            }
        }
        return total > 0.0 ? matching / total : 0.0;
    }

    long steps() {
        return steps;
    }

    /**
     * Band boundaries become heights along gravity through the projection, scaled by fill. Each
     * cell is treated as a slab of thickness 2·half around its centre height. Occupancy is the
     * slab's overlap with the filled range; for example, a centre exactly at the fill top gives
     * 0.5.
     */
    private void prepareTarget(Vector3f gravity) {
        up.set(gravity);
        BandedFluidMesh.Projection projection = new BandedFluidMesh.Projection(bounds, gravity);
        List<WeightedColorGradient.Band> bands = palette.gradient().bands();
        double[] low = new double[layers], high = new double[layers];
        for (int layer = 0; layer < layers; layer++) {
            low[layer] = projection.height(fill * bands.get(layer).start());
            high[layer] = projection.height(fill * bands.get(layer).end());
        }
        // Half of one cell's extent measured along the gravity direction.
        double half = 0.5 * (Math.abs(up.x) * bounds.getXsize() / WIDTH
                + Math.abs(up.y) * bounds.getYsize() / HEIGHT
                + Math.abs(up.z) * bounds.getZsize() / DEPTH);
        float volume = 0f;
        for (int cell = 0; cell < CELLS; cell++) {
            double height = up.x * (bounds.minX + x[cell] * bounds.getXsize())
                    + up.y * (bounds.minY + y[cell] * bounds.getYsize())
                    + up.z * (bounds.minZ + z[cell] * bounds.getZsize());
            double bottom = Math.max(height - half, low[0]);
            double top = Math.min(height + half, high[layers - 1]);
            occupancy[cell] = (float) Math.clamp((top - bottom) / (2.0 * half), 0.0, 1.0);
            volume += occupancy[cell];
            float sum = 0f;
            for (int layer = 0; layer < layers; layer++) {
                // The layer's share is the slab's overlap with that layer's band, normalised just
                // below.
                float amount = (float) Math.max(0.0, Math.min(top, high[layer]) - Math.max(bottom, low[layer]));
                target[cell * layers + layer] = amount;
                sum += amount;
            }
            if (sum > 0f) {
                for (int layer = 0; layer < layers; layer++) target[cell * layers + layer] /= sum;
            } else {
                // A slab touching no band takes the bottom layer when it lies below the fill and
                // the top layer otherwise, keeping every target summing to 1.
                int layer = height < low[0] ? 0 : layers - 1;
                target[cell * layers + layer] = 1f;
            }
        }
        for (int layer = 0; layer < layers; layer++) {
            // The expected total is the occupied volume times the band's width; balance scales
            // layers toward this.
            mass[layer] = (float) (volume * (bands.get(layer).end() - bands.get(layer).start()));
        }
        balance(target, 8);
    }

    /**
     * Each occupied cell takes the dye found at a point moved back by 0.075 × the wave velocity,
     * then relaxes toward its target by its restoration rate. Strong mixing weakens that pull,
     * down to 6 % of the rate.
     */
    private void step(DensityFluidMotion.Frame frame, boolean interacting) {
        steps++;
        float rollX = frame.waveX() * 2.2f;
        float rollZ = frame.waveZ() * 2.2f;
        float change = 0f;
        for (int cell = 0; cell < CELLS; cell++) {
            if (occupancy[cell] < 1.0e-4f) {
                // Empty cells copy the target directly, so they never carry stale dye.
                System.arraycopy(target, cell * layers, next, cell * layers, layers);
                continue;
            }
            float velocityX = -rollX * sinX[cell] * cosY[cell] + 0.35f * rollZ * sinX[cell] * cosZ[cell];
            float velocityY = rollX * cosX[cell] * sinY[cell] + rollZ * cosZ[cell] * sinY[cell];
            float velocityZ = -rollZ * sinZ[cell] * cosY[cell] - 0.35f * rollX * sinZ[cell] * cosX[cell];
            lookup(x[cell] - 0.075f * velocityX, y[cell] - 0.075f * velocityY, z[cell] - 0.075f * velocityZ);
            float sum = 0f;
            for (int layer = 0; layer < layers; layer++) {
                float transported = 0f;
                for (int corner = 0; corner < 8; corner++) {
                    transported += dye[indices[corner] * layers + layer] * weights[corner];
                }
                float correction = restoration[layer];
                if (interacting) correction *= Math.max(0.06f, 1f - frame.mixing());
                transported += correction * (target[cell * layers + layer] - transported);
                next[cell * layers + layer] = Math.max(0f, transported);
                sum += transported;
            }
            // Negative values are clipped to zero before storage, but sum uses the unclipped
            // values.
            if (sum > 0f) for (int layer = 0; layer < layers; layer++) next[cell * layers + layer] /= sum;
        }
        float[] old = dye;
        dye = next;
        next = old;
        // The buffers are swapped rather than copied, so next now holds last step's data and is
        // overwritten on the next call.
        balance(dye, 3);
        for (int i = 0; i < dye.length; i++) change = Math.max(change, Math.abs(dye[i] - target[i]));
        settled = !interacting && change < 0.004f;
        // Once settled, the dye snaps to the exact target, so update can take the at-rest path
        // without residual drift.
        if (settled) System.arraycopy(target, 0, dye, 0, dye.length);
    }

    /**
     * Alternates between scaling each layer so its occupancy-weighted total matches mass and
     * renormalising each cell to sum to 1. Each pass disturbs the other condition, so several
     * passes bring the field closer to both. A layer with a near-zero total is left unscaled.
     */
    private void balance(float[] values, int passes) {
        for (int pass = 0; pass < passes; pass++) {
            Arrays.fill(totals, 0f);
            for (int cell = 0; cell < CELLS; cell++) {
                for (int layer = 0; layer < layers; layer++) {
                    totals[layer] += values[cell * layers + layer] * occupancy[cell];
                }
            }
            for (int layer = 0; layer < layers; layer++) {
                factors[layer] = totals[layer] > 1.0e-10f ? mass[layer] / totals[layer] : 1f;
            }
            for (int cell = 0; cell < CELLS; cell++) {
                if (occupancy[cell] < 1.0e-4f) continue;
                float sum = 0f;
                for (int layer = 0; layer < layers; layer++) {
                    values[cell * layers + layer] *= factors[layer];
                    sum += values[cell * layers + layer];
                }
                if (sum > 0f) for (int layer = 0; layer < layers; layer++) values[cell * layers + layer] /= sum;
            }
        }
    }

    /**
     * Each cell's colour is the fraction-weighted mix of the palette's channels, kept as floats
     * from 0 to 255.
     */
    private void updateRgb() {
        Arrays.fill(rgb, 0f);
        for (int cell = 0; cell < CELLS; cell++) {
            for (int layer = 0; layer < layers; layer++) {
                int color = palette.layers().get(layer).color();
                float amount = dye[cell * layers + layer];
                rgb[cell * 3] += amount * (color >> 16 & 0xFF);
                rgb[cell * 3 + 1] += amount * (color >> 8 & 0xFF);
                rgb[cell * 3 + 2] += amount * (color & 0xFF);
            }
        }
    }

    /**
     * Maps 0..1 coordinates into cell-centre space, clamped to the grid. Example: px 0.5 on width
     * 6 gives u = 2.5, x0 = 2, tx = 0.5. At the upper edge, u = 5 gives tx = 0, and the neighbour
     * index is capped at 5.
     */
    private void lookup(float px, float py, float pz) {
        float u = Math.clamp(px * WIDTH - 0.5f, 0f, WIDTH - 1f);
        float v = Math.clamp(py * HEIGHT - 0.5f, 0f, HEIGHT - 1f);
        float w = Math.clamp(pz * DEPTH - 0.5f, 0f, DEPTH - 1f);
        int x0 = (int) u, y0 = (int) v, z0 = (int) w;
        float tx = u - x0, ty = v - y0, tz = w - z0;
        // Bit 0 of the corner selects the x neighbour, bit 1 selects y and bit 2 selects z. The
        // eight weights always sum to 1.
        for (int corner = 0; corner < 8; corner++) {
            int cx = Math.min(WIDTH - 1, x0 + (corner & 1));
            int cy = Math.min(HEIGHT - 1, y0 + (corner >> 1 & 1));
            int cz = Math.min(DEPTH - 1, z0 + (corner >> 2 & 1));
            indices[corner] = (cz * HEIGHT + cy) * WIDTH + cx;
            weights[corner] = ((corner & 1) == 0 ? 1f - tx : tx)
                    * ((corner & 2) == 0 ? 1f - ty : ty)
                    * ((corner & 4) == 0 ? 1f - tz : tz);
        }
    }
}

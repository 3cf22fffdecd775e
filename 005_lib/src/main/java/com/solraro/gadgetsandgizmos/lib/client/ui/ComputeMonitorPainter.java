/*
 * Paints the compute monitor onto a HUD canvas: a header with the module count, then either a
 * placeholder message or one gauge per metric. ComputeMonitorLayout supplies the gauge geometry
 * and usage colours. Gauges and metrics are paired by index over the gauge list, so the layout
 * must not return more gauges than there are metrics. Each gauge shows a rounded gradient bar and
 * a label scaled to fit its slot.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.control.ComputeMonitorLayout;
import com.solraro.gadgetsandgizmos.lib.control.ComputeMonitorSnapshot;
import com.solraro.gadgetsandgizmos.lib.display.HudStyleCatalog;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public final class ComputeMonitorPainter {
    private ComputeMonitorPainter() {}

    public static void draw(
            HudWidgetRenderer.Canvas canvas,
            Font font,
            ComputeMonitorSnapshot snapshot,
            int columns,
            int width,
            int height) {
        canvas.text(Component.literal("COMPUTE / " + snapshot.modules()),
                0.0D, 0.0D, 0.8F, 0xFFB7D9DE);
        if (snapshot.metrics().isEmpty()) {
            // The message depends on whether overclocking is active. Its y is clamped to height -
            // 8 so short canvases still show it.
            canvas.text(Component.literal(snapshot.active() ? "No upgrades installed" : "Overclocking inactive"),
                    0.0D, Math.min(25, height - 8), 0.8F, 0xFF9DB0B7);
            return;
        }
        List<ComputeMonitorLayout.Gauge> gauges = ComputeMonitorLayout.gauges(columns, snapshot.metrics().size(), width, height);
        for (int index = 0; index < gauges.size(); index++) {
            ComputeMonitorLayout.Gauge gauge = gauges.get(index);
            ComputeMonitorSnapshot.Metric metric = snapshot.metrics().get(index);
            // The percent becomes a 0..1 fraction, and the highlight colour is taken 10 points
            // higher, capped at 1.0, for the gradient end.
            double usage = metric.percent() / 100.0D;
            int color = ComputeMonitorLayout.usageColor(usage);
            int highlight = ComputeMonitorLayout.usageColor(Math.min(1.0D, usage + 0.10D));
            HudControlRenderer.Palette palette = new HudControlRenderer.Palette(
                    0, color, highlight, 0xA02B3D48, 0, 0.0D, 2.0D, 1.0D);
            ComputeMonitorLayout.Bar bar = gauge.bar();
            HudControlRenderer.progress(canvas,
                    new HudControlRenderer.Rect(bar.x(), bar.y(), bar.width(), bar.height()),
                    palette, HudStyleCatalog.ProgressStyle.GRADIENT_ROUNDED, metric.fill(), gauge.vertical());
            // An integer percent of 0 with real usage is shown with two decimals instead: used 5
            // of capacity 10000 gives "0.05".
            String percent = metric.percent() == 0L && metric.used() > 0L && metric.capacity() > 0L
                    ? String.format(Locale.ROOT, "%.2f", metric.used() * 100.0D / metric.capacity())
                    : String.valueOf(metric.percent());
            String label;
            if (metric.resource() == ComputeMonitorSnapshot.Resource.TEMPERATURE) {
                // Temperature is stored in hundredths of a degree: used 2350 prints "TEMP: 23.5
                // C".
                label = String.format(Locale.ROOT, "TEMP: %.1f C", metric.used() / 100.0D);
            } else {
                label = metric.resource().name() + ": " + percent + "%";
            }
            // CPU or RAM whose effective capacity exceeds its base capacity also shows the limit
            // percent after the usage percent.
            if ((metric.resource() == ComputeMonitorSnapshot.Resource.CPU || metric.resource() == ComputeMonitorSnapshot.Resource.RAM)
                    && metric.effectiveCapacity() > metric.capacity()
                    && metric.capacity() > 0L) {
                label = metric.resource().name() + ": " + percent + "% / " + metric.limitPercent() + "%";
            }
            // The label shrinks to fit labelWidth but never grows past 0.85. Math.max(1, ...)
            // keeps an empty label from dividing by zero.
            float labelScale = (float) Math.min(
                    0.85D, gauge.labelWidth() / Math.max(1, font.width(label)));
            canvas.text(Component.literal(label), gauge.labelX(), gauge.labelY(), labelScale, color);
        }
    }
}

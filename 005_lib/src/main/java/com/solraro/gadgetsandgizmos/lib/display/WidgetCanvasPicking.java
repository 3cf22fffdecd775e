/*
 * Finds the topmost canvas element under a point and where inside it the point fell, as fractions
 * of its bounds. Entries are walked from last to first. Each is resolved from a copy of its stored
 * tag and filtered by visibility and the caller's predicate. It is then laid out, and the point is
 * unprojected onto its surface for the bounds test.
 */
package com.solraro.gadgetsandgizmos.lib.display;

import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.jetbrains.annotations.Nullable;

public final class WidgetCanvasPicking {
    private WidgetCanvasPicking() {
    }

    @Nullable
    public static Hit pick(
            ListTag elements,
            int width,
            int height,
            double x,
            double y,
            boolean constrain,
            UnaryOperator<CompoundTag> resolve,
            Predicate<CompoundTag> accepts) {
        // Later entries are tested first, so when elements overlap, the last matching one in the
        // list wins.
        for (int index = elements.size() - 1; index >= 0; index--) {
            // Copied so a resolver that edits its argument leaves the stored list untouched.
            CompoundTag declaration = elements.getCompound(index).copy();
            CompoundTag element = resolve.apply(declaration);
            // A missing Visible key counts as visible; a null resolution skips the entry.
            if (element == null || (element.contains("Visible") && !element.getBoolean("Visible"))) {
                continue;
            }
            if (!accepts.test(element)) {
                continue;
            }
            WidgetElementLayout.Element layout = WidgetElementLayout.resolve(element, width, height, constrain);
            var surface = layout.unproject(x, y);
            if (surface.isInside(layout.bounds())) {
                return new Hit(
                        element,
                        surface.horizontalFraction(layout.bounds()),
                        surface.verticalFraction(layout.bounds()));
            }
        }
        return null;
    }

    public record Hit(CompoundTag element, double x, double y) {
    }
}

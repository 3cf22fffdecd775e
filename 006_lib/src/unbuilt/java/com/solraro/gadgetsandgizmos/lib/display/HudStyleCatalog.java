/*
 * Normalizes free-form style ids into enum values and exposes label option lists per element type,
 * falling back to a default when nothing matches; amount turns a value into a clamped 0..1 fill
 * fraction.
 */
package com.solraro.gadgetsandgizmos.lib.display;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * HUD visual styles for controls and progress bars, with their display labels.
 */
public final class HudStyleCatalog {
    private HudStyleCatalog() {}

    public enum ControlStyle {
        MATERIAL_FILLED("material_filled", "Material Filled"),
        MATERIAL_OUTLINED("material_outlined", "Material Outlined"),
        NEUMORPHIC_RAISED("neumorphic_raised", "Neumorphic Raised"),
        NEUMORPHIC_INSET("neumorphic_inset", "Neumorphic Inset"),
        SKEUOMORPHIC_BEVELED("skeuomorphic_beveled", "Skeuomorphic Beveled"),
        SKEUOMORPHIC_GLASS("skeuomorphic_glass", "Skeuomorphic Glass");

        private final String id;
        private final String label;

        ControlStyle(String id, String label) {
            this.id = id;
            this.label = label;
        }

        public String id() { return id; }
        public String label() { return label; }
    }

    public enum ProgressStyle {
        SOLID("solid", "Solid Bar"),
        MATERIAL_ROUNDED("material_rounded", "Material Rounded"),
        MATERIAL_OUTLINED("material_outlined", "Material Outlined"),
        GRADIENT("gradient", "Gradient Bar"),
        GRADIENT_ROUNDED("gradient_rounded", "Gradient Pill"),
        SEGMENTED("segmented", "Segmented Bar"),
        STRIPED("striped", "Striped Bar"),
        NEUMORPHIC("neumorphic", "Neumorphic Track"),
        RADIAL("radial", "Radial Ring"),
        RADIAL_GRADIENT("radial_gradient", "Gradient Ring"),
        RADIAL_SEGMENTED("radial_segmented", "Segmented Ring"),
        PIE("pie", "Circular Fill"),
        HALF_CIRCLE("half_circle", "Half Circle"),
        HALF_GRADIENT("half_gradient", "Gradient Half Circle");

        private final String id;
        private final String label;

        ProgressStyle(String id, String label) {
            this.id = id;
            this.label = label;
        }

        public String id() { return id; }
        public String label() { return label; }
        /**
         * Relies on declaration order: every constant from RADIAL onward, including PIE and both
         * half circles, counts as radial, so linear styles must be declared before RADIAL.
         */
        public boolean radial() { return ordinal() >= RADIAL.ordinal(); }
        public boolean halfCircle() { return this == HALF_CIRCLE || this == HALF_GRADIENT; }
    }

    public record Option(String id, String label) {}

    /**
     * Both lists are built once in enum declaration order, and toList makes them unmodifiable.
     */
    public static final List<Option> CONTROL_OPTIONS = Arrays.stream(ControlStyle.values())
            .map(style -> new Option(style.id(), style.label())).toList();
    public static final List<Option> PROGRESS_OPTIONS = Arrays.stream(ProgressStyle.values())
            .map(style -> new Option(style.id(), style.label())).toList();

    public static boolean supports(String type) {
        return "button".equals(type) || "toggle".equals(type) || "slider".equals(type) || "progress".equals(type);
    }

    public static List<Option> options(String type) {
        // Progress gets bar styles, other supported types get control styles, and anything else an
        // empty list.
        return "progress".equals(type) ? PROGRESS_OPTIONS : supports(type) ? CONTROL_OPTIONS : List.of();
    }

    public static ControlStyle controlStyle(String id) {
        String normalized = normalize(id);
        for (var style : ControlStyle.values()) if (style.id().equals(normalized)) return style;
        // Ids outside the enum, such as tnt-brass normalized to tnt_brass, map onto an existing
        // control style; anything unknown becomes MATERIAL_FILLED.
        return switch (normalized) {
            case "create_icon", "controller_graph", "aileron_range" -> ControlStyle.MATERIAL_OUTLINED;
            case "tnt_brass", "minecraft", "thruster_trim", "gyroscope_range" -> ControlStyle.SKEUOMORPHIC_BEVELED;
            case "powered_zipline" -> ControlStyle.SKEUOMORPHIC_GLASS;
            default -> ControlStyle.MATERIAL_FILLED;
        };
    }

    public static ProgressStyle progressStyle(String id) {
        String normalized = normalize(id);
        for (var style : ProgressStyle.values()) if (style.id().equals(normalized)) return style;
        // Unknown, null or blank ids fall back to SOLID.
        return ProgressStyle.SOLID;
    }

    public static String style(String type, String id) {
        // Returns a canonical id: "Material Outlined" becomes material_outlined, and any
        // non-progress type, even an unsupported one, resolves through control styles.
        return "progress".equals(type) ? progressStyle(id).id() : controlStyle(id).id();
    }

    public static boolean checkbox(String id) {
        // Matches after normalizing, so " CheckBox " counts; checkbox is not a ControlStyle id, so
        // controlStyle would map it to MATERIAL_FILLED.
        return "checkbox".equals(normalize(id));
    }

    public static double amount(double value, double minimum, double maximum) {
        if (!Double.isFinite(value)) return 0.0;
        double low = Double.isFinite(minimum) ? minimum : 0.0;
        // A non-finite minimum becomes 0, and a maximum that is non-finite or not above the
        // minimum becomes minimum plus 1, so the span is never zero.
        double high = Double.isFinite(maximum) && maximum > low ? maximum : low + 1.0;
        // Value 15 in 10..20 gives 0.5; results clamp to 0..1, and a non-finite value or result
        // gives 0.
        double amount = (value - low) / (high - low);
        return Double.isFinite(amount) ? Math.max(0.0, Math.min(1.0, amount)) : 0.0;
    }

    private static String normalize(String id) {
        // Null becomes empty; trims, lowercases with the root locale and turns hyphens and spaces
        // into underscores.
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
    }
}

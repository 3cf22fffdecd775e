/*
 * Maps loosely typed style requests onto fixed, enum-backed style sets for HUD widget types. The
 * option lists supply picker choices, and the per-type lookups turn any stored or typed string
 * into a supported style. Every lookup normalizes its input, tries an exact id match against its
 * enum, and otherwise falls back to a fixed default, so callers always get a valid style. style
 * chooses the enum by widget type, and amount turns a raw reading into a clamped 0 to 1 fraction.
 */
package com.solraro.gadgetsandgizmos.lib.display;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Canonical HUD style identifiers and their display labels. */
public final class HudStyleCatalog {
    private HudStyleCatalog() {}

    /** Display text paired with the persisted identifier. */
    public record Option(String id, String label) {}

    /** Supported chrome for dropdowns. */
    public enum DropdownStyle {
        /**
         * neumorphic_raised and material_filled are the same id strings that ControlStyle uses, so
         * a stored id with either value resolves under both lookups.
         */
        NEUMORPHIC("neumorphic_raised", "Neumorphic"),
        GLASSMORPHIC("glassmorphic", "Glassmorphic"),
        MATERIAL("material_filled", "Material"),
        FLAT("flat", "Flat");

        private final String id;
        private final String label;

        DropdownStyle(String id, String label) {
            this.id = id;
            this.label = label;
        }

        public String id() {
            return id;
        }

        public String label() {
            return label;
        }
    }

    /** Touch control treatments shared by buttons, toggles, and sliders. */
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

        public String id() {
            return id;
        }

        public String label() {
            return label;
        }
    }

    /** Progress treatments, including bar and radial presentations. */
    public enum ProgressStyle {
        /**
         * SOLID is what progressStyle returns for any id it does not recognize.
         */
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

        public String id() {
            return id;
        }

        public String label() {
            return label;
        }

        /**
         * Depends on declaration order, so new bar styles belong before RADIAL and new ring styles
         * after it. Today six constants count as radial: RADIAL through HALF_GRADIENT, including
         * PIE and both half-circle styles.
         */
        public boolean radial() {
            return ordinal() >= RADIAL.ordinal();
        }

        public boolean halfCircle() {
            return this == HALF_CIRCLE || this == HALF_GRADIENT;
        }
    }

    /**
     * Built once at class initialization, in enum declaration order. Stream.toList makes these
     * lists unmodifiable.
     */
    public static final List<Option> CONTROL_OPTIONS = Arrays.stream(ControlStyle.values())
            .map(v -> new Option(v.id(), v.label())).toList();

    public static final List<Option> PROGRESS_OPTIONS = Arrays.stream(ProgressStyle.values())
            .map(v -> new Option(v.id(), v.label())).toList();

    public static final List<Option> DROPDOWN_OPTIONS = Arrays.stream(DropdownStyle.values())
            .map(v -> new Option(v.id(), v.label())).toList();

    /**
     * The type must match exactly and is case sensitive. null returns false because equals is
     * called on the literal.
     */
    public static boolean supports(String type) {
        return "button".equals(type) || "toggle".equals(type) || "slider".equals(type) || "progress".equals(type)
                || "dropdown".equals(type);
    }

    /**
     * Dropdown and progress have their own sets, and button, toggle and slider share
     * CONTROL_OPTIONS. Any other type, including null, gets an empty immutable list.
     */
    public static List<Option> options(String type) {
        return "dropdown".equals(type) ? DROPDOWN_OPTIONS
                : "progress".equals(type) ? PROGRESS_OPTIONS : supports(type) ? CONTROL_OPTIONS : List.of();
    }

    /**
     * Unknown, blank or null requests resolve to MATERIAL. For example, " Neumorphic-Raised "
     * normalizes to neumorphic_raised and returns NEUMORPHIC.
     */
    public static DropdownStyle dropdownStyle(String requested) {
        String id = normalize(requested);
        for (DropdownStyle value : DropdownStyle.values()) {
            if (value.id().equals(id))
                return value;
        }
        return DropdownStyle.MATERIAL;
    }

    /** Also accepts legacy style names, mapping them onto the current control styles. */
    public static ControlStyle controlStyle(String requested) {
        // An exact id match wins over the legacy aliases below. Anything that matches neither,
        // including the empty string produced from null, becomes MATERIAL_FILLED.
        String id = normalize(requested);
        for (ControlStyle value : ControlStyle.values()) {
            if (value.id().equals(id))
                return value;
        }
        return switch (id) {
            case "create_icon", "controller_graph", "aileron_range" -> ControlStyle.MATERIAL_OUTLINED;
            case "tnt_brass", "minecraft", "thruster_trim", "gyroscope_range" -> ControlStyle.SKEUOMORPHIC_BEVELED;
            case "powered_zipline" -> ControlStyle.SKEUOMORPHIC_GLASS;
            default -> ControlStyle.MATERIAL_FILLED;
        };
    }

    public static ProgressStyle progressStyle(String requested) {
        String id = normalize(requested);
        for (ProgressStyle value : ProgressStyle.values()) {
            if (value.id().equals(id))
                return value;
        }
        return ProgressStyle.SOLID;
    }

    /**
     * Unlike options, this does not check supports. Any type other than dropdown or progress, even
     * an unknown one, goes through controlStyle, so the result is always a valid id of some style
     * set.
     */
    public static String style(String type, String requested) {
        return "dropdown".equals(type) ? dropdownStyle(requested).id()
                : "progress".equals(type) ? progressStyle(requested).id() : controlStyle(requested).id();
    }

    /**
     * Compared after normalization, so "CheckBox " matches, but "check box" becomes check_box and
     * does not.
     */
    public static boolean checkbox(String requested) {
        return "checkbox".equals(normalize(requested));
    }

    /** Normalizes a value into [0, 1]; non-finite values or ranges fall back to safe defaults. */
    public static double amount(double value, double minimum, double maximum) {
        // A non-finite reading gives an empty fraction rather than an error.
        if (!Double.isFinite(value))
            return 0.0;
        if (!Double.isFinite(minimum))
            minimum = 0.0;
        // A degenerate or reversed range is replaced by a one-unit range starting at minimum. For
        // example, with minimum 3 and maximum 3, the value 3.5 gives 0.5.
        if (!Double.isFinite(maximum) || maximum <= minimum)
            maximum = minimum + 1.0;
        double amount = (value - minimum) / (maximum - minimum);
        // Example: value 5 in the range 0 to 10 gives 0.5, and value 15 clamps to 1. If a
        // subtraction overflows so the quotient is infinite or NaN, the result is 0.
        return Double.isFinite(amount) ? Math.max(0.0, Math.min(1.0, amount)) : 0.0;
    }

    /**
     * Folds case and turns hyphens and spaces into underscores, so ids typed by hand still match.
     * Locale.ROOT keeps lowercasing independent of the default locale. null becomes the empty
     * string, which matches no id, so each lookup returns its default.
     */
    private static String normalize(String requested) {
        return requested == null ? "" : requested.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
    }
}

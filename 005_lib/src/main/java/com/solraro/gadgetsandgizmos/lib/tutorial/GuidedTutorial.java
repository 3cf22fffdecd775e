/*
 * Describes one guided tutorial as an immutable tree of records and reads and writes it as JSON
 * through Gson with snake_case field names. Each record's compact constructor validates its fields
 * and fills defaults, so every instance built through these constructors is normalised: lists and
 * JSON objects are copied, blank choices become their fallbacks, and out-of-range values throw
 * IllegalArgumentException. A tutorial holds steps with highlights, a bubble, an optional overlay,
 * setup actions, required actions and config conditions. fromJson applies a 256 KiB limit to both
 * the input and its re-serialised form.
 */
package com.solraro.gadgetsandgizmos.lib.tutorial;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** Portable, versioned data that drives the in-game tutorial overlay. */
public record GuidedTutorial(int version,
        String title,
        ResourceLocation screen,
        ResourceLocation block,
        String trigger,
        Integer priority,
        Integer revision,
        JsonObject sandbox,
        Overlay overlay,
        List<Step> steps,
        List<Next> next,
        Boolean entry) {
    /**
     * The constructor accepts version 1 or 2 but always stores this value.
     */
    public static final int VERSION = 2;
    public static final int MAX_NEXT = 8;
    public static final String FIRST_OPEN = "first_open";
    public static final String MANUAL = "manual";
    /**
     * A null or blank trigger becomes first_open, so a tutorial without a trigger counts as
     * first-open.
     */
    public static final java.util.List<String> TRIGGERS = java.util.List.of(FIRST_OPEN, MANUAL);
    /**
     * Step uses "highlighted" as its default interaction.
     */
    public static final java.util.List<String> INTERACTIONS =
        java.util.List.of("highlighted", "free", "none");
    /**
     * "button" is the default; "auto" is only accepted when the step has at least one requirement.
     */
    public static final java.util.List<String> ADVANCES = java.util.List.of("button", "auto");
    /**
     * "both" is the default style, and it makes spotlight() and outlined() both true.
     */
    public static final java.util.List<String> HIGHLIGHT_STYLES =
        java.util.List.of("both", "spotlight", "outline");
    /**
     * The default is "auto" when neither x nor y is given, and "fixed" otherwise.
     */
    public static final java.util.List<String> BUBBLE_SIDES =
        java.util.List.of("auto", "below", "above", "right", "left", "fixed");
    /**
     * A condition's type must be exactly one of these; unlike the other choices, it has no
     * fallback.
     */
    public static final java.util.List<String> CONFIG_TYPES =
        java.util.List.of("client", "common", "server", "startup");
    public static final int MAX_CONDITIONS = 16;

    /** Follow-up tutorial link with an optional label. */
    public record Next(ResourceLocation id, String label) {
        /**
         * The label is stripped before its length is checked, so surrounding whitespace does not
         * count toward the 64 characters; a null label becomes "".
         */
        public Next {
            java.util.Objects.requireNonNull(id, "next id");
            label = label == null ? "" : label.strip();
            if (label.length() > 64) {
                throw new IllegalArgumentException("Follow-up labels are at most 64 characters");
            }
        }
    }

    /**
     * Shorthand with no follow-ups and a null entry flag.
     */
    public GuidedTutorial(int version, String title, ResourceLocation screen, ResourceLocation block,
                          String trigger, Integer priority, Integer revision,
                          JsonObject sandbox, Overlay overlay, List<Step> steps) {
        this(version, title, screen, block, trigger, priority, revision, sandbox, overlay, steps, List.of(), null);
    }

    /**
     * entry is passed as null and stays null, because the compact constructor gives it no default.
     */
    public GuidedTutorial(int version, String title, ResourceLocation screen, ResourceLocation block,
                          String trigger, Integer priority, Integer revision,
                          JsonObject sandbox, Overlay overlay, List<Step> steps, List<Next> next) {
        this(version, title, screen, block, trigger, priority, revision,
            sandbox, overlay, steps, next, null);
    }

    /**
     * Checks run in declaration order, and the first failure throws IllegalArgumentException. Step
     * ids must be unique across the whole tutorial, and there must be between 1 and 128 steps.
     */
    public GuidedTutorial {
        if (version != 1 && version != 2) {
            throw new IllegalArgumentException("Unsupported tutorial version: " + version);
        }
        // Version 1 data is upgraded to the current version.
        version = VERSION;
        requireText(title, "title");
        java.util.Objects.requireNonNull(screen, "screen");
        trigger = choice(trigger, TRIGGERS, FIRST_OPEN, "trigger");
        // A missing priority becomes 0 and a missing revision becomes 1; an explicit revision of 0
        // or less is rejected.
        priority = java.util.Objects.requireNonNullElse(priority, 0);
        revision = java.util.Objects.requireNonNullElse(revision, 1);
        if (revision < 1) throw new IllegalArgumentException("Tutorial revision must be positive");
        // The sandbox is deep-copied here and again in sandbox(), so later edits to the caller's
        // object or to a returned copy never reach the stored state.
        sandbox = sandbox == null ? new JsonObject() : sandbox.deepCopy();
        overlay = overlay == null ? Overlay.NONE : overlay;
        steps = steps == null ? List.of() : List.copyOf(steps);
        if (steps.isEmpty() || steps.size() > 128) throw new IllegalArgumentException("Expected 1..128 steps");
        java.util.HashSet<String> ids = new java.util.HashSet<>();
        for (Step step : steps) if (!ids.add(step.id()))
            throw new IllegalArgumentException("Duplicate step: " + step.id());
        next = next == null ? List.of() : List.copyOf(next);
        if (next.size() > MAX_NEXT) {
            throw new IllegalArgumentException("At most " + MAX_NEXT + " follow-up tutorials");
        }
    }

    /** Detached copy of the sandbox state. */
    public JsonObject sandbox() { return sandbox.deepCopy(); }

    /**
     * True only for first_open; a manual tutorial returns false.
     */
    public boolean firstOpen() { return FIRST_OPEN.equals(trigger); }

    /**
     * The size check counts UTF-16 characters, not bytes, and runs before parsing; a null source
     * throws NullPointerException at length(). A null parse result also throws, with the message
     * "tutorial".
     */
    public static GuidedTutorial fromJson(String source) {
        if (source.length() > 256 * 1024) {
            throw new IllegalArgumentException("Tutorial exceeds 256 KiB");
        }
        GuidedTutorial data = java.util.Objects.requireNonNull(
            JSON.fromJson(source, GuidedTutorial.class), "tutorial");
        // The re-serialized form must also stay within the size limit.
        if (data.toJson().length() > 256 * 1024) {
            throw new IllegalArgumentException("Canonical tutorial exceeds 256 KiB");
        }
        return data;
    }

    /**
     * The output holds the normalised values, for example trigger first_open and revision 1 even
     * when the source omitted them.
     */
    public String toJson() { return JSON.toJson(this); }

    /**
     * Both type and target are required, and value defaults to "".
     */
    public record Requirement(String type, String target, String value) {
        public Requirement {
            requireText(type, "action type");
            requireText(target, "action target");
            value = java.util.Objects.requireNonNullElse(value, "");
        }
    }

    /**
     * Only type is required; target and value default to "".
     */
    public record Setup(String type, String target, String value) {
        public Setup {
            requireText(type, "setup type");
            target = java.util.Objects.requireNonNullElse(target, "");
            value = java.util.Objects.requireNonNullElse(value, "");
        }
    }

    /** Reference frame for a relative region. */
    public record Reference(int width, int height, double horizontal, double vertical) {
        /**
         * Width and height must be positive pixels, and both anchors must lie in 0..1.
         */
        public Reference {
            if (width <= 0 || height <= 0 || !unit(horizontal) || !unit(vertical)) {
                throw new IllegalArgumentException("Invalid region reference");
            }
        }
    }

    public record Rect(double x, double y, double width, double height, Reference reference) {
        /**
         * Coordinates are fractions of the reference area. Size must be non-zero, and the right
         * and bottom edges may exceed 1 by at most 0.00001 to absorb rounding. For example, x 0.5
         * with width 0.500005 is accepted, while width 0.51 is rejected.
         */
        public Rect {
            if (!unit(x) || !unit(y) || !unit(width) || !unit(height)
                    || width == 0 || height == 0
                    || x + width > 1.00001 || y + height > 1.00001) {
                throw new IllegalArgumentException("Invalid region");
            }
        }

        public Rect(double x, double y, double width, double height) { this(x, y, width, height, null); }
        /**
         * Keeps the same fractions and attaches a new Reference, which is validated when it is
         * built.
         */
        public Rect withReference(int w, int h, double ax, double ay) {
            return new Rect(x, y, width, height, new Reference(w, h, ax, ay));
        }

        /**
         * Edges are inclusive. For example, region (0.2, 0.2, 0.5, 0.5) contains (0.7, 0.7) but
         * not (0.71, 0.5).
         */
        public boolean contains(double px, double py) {
            return px >= x && py >= y && px <= x + width && py <= y + height;
        }
    }

    /** Optional highlight target. An empty target makes the highlight a pure manual region. */
    public record Highlight(String target, Rect region, String style,
            Integer padding, String color, String anchor) {
        /**
         * A null target becomes "", and a blank anchor becomes null. Either a non-blank target or
         * a region is required, and an anchor needs a region. A colour, when given, is only passed
         * to TutorialColors.parse as a check; the original string is what gets stored.
         */
        public Highlight {
            target = java.util.Objects.requireNonNullElse(target, "");
            anchor = anchor == null || anchor.isBlank() ? null : anchor;
            if (target.isBlank() && region == null) {
                throw new IllegalArgumentException("Highlight needs a target or region");
            }
            if (anchor != null && region == null) {
                throw new IllegalArgumentException("Anchored highlights need a region");
            }
            style = choice(style, HIGHLIGHT_STYLES, "both", "highlight style");
            if (padding != null && (padding < 0 || padding > 32)) {
                throw new IllegalArgumentException("Highlight padding must be 0..32");
            }
            if (color != null) TutorialColors.parse(color);
        }

        public Highlight(String target, Rect region) { this(target, region, null, null, null, null); }
        public boolean spotlight() { return !"outline".equals(style); }
        public boolean outlined() { return !"spotlight".equals(style); }
    }

    public record Bubble(String side, Double x, Double y, Double width,
            Double height, Integer guiWidth, Integer guiHeight) {
        /**
         * The side is chosen before x and y get their 0.5 defaults, because after that they would
         * never be null and the fallback would always be "fixed". Width defaults to 0.34 and must
         * be at least 0.1. A height, when given, must be at least 0.05.
         */
        public Bubble {
            side = choice(side, BUBBLE_SIDES,
                x == null && y == null ? "auto" : "fixed", "bubble side");
            x = java.util.Objects.requireNonNullElse(x, 0.5);
            y = java.util.Objects.requireNonNullElse(y, 0.5);
            width = java.util.Objects.requireNonNullElse(width, 0.34);
            if (!unit(x) || !unit(y) || !unit(width) || width < 0.1) throw new IllegalArgumentException("Invalid bubble");
            if (height != null && (!unit(height) || height < 0.05)) throw new IllegalArgumentException("Invalid bubble height");
            if (guiWidth != null && (guiWidth < 150 || guiWidth > 16384)) {
                throw new IllegalArgumentException("Bubble GUI width must be 150..16384");
            }
            if (guiHeight != null && (guiHeight < 80 || guiHeight > 16384)) {
                throw new IllegalArgumentException("Bubble GUI height must be 80..16384");
            }
        }

        public Bubble(String side, Double x, Double y, Double width, Double height) {
            this(side, x, y, width, height, null, null);
        }

        public Bubble(String side, Double x, Double y, Double width) {
            this(side, x, y, width, null);
        }

        /**
         * Always produces a fixed bubble.
         */
        public Bubble(double x, double y, double width) { this("fixed", x, y, width, null); }
        public Bubble withSide(String value) { return new Bubble(value, x, y, width, height, guiWidth, guiHeight); }
        public Bubble withPosition(double px, double py) { return new Bubble("fixed", px, py, width, height, guiWidth, guiHeight); }
        /**
         * withSize passes no GUI sizes and withGuiSize passes no fractional height, so each clears
         * the other sizing mode.
         */
        public Bubble withSize(double w, Double h) { return new Bubble(side, x, y, w, h); }
        public Bubble withGuiSize(int w, Integer h) { return new Bubble(side, x, y, width, null, w, h); }

        /**
         * An explicit guiWidth wins. Otherwise width is scaled by 960, rounded and clamped to
         * 150..420; the default 0.34 gives 326.
         */
        public int widthInGui() {
            return guiWidth == null
                ? Math.clamp(Math.round(width * 960), 150, 420)
                : guiWidth;
        }

        /**
         * An explicit guiHeight wins. Otherwise height is scaled by 540, so 0.2 gives 108; null
         * means no height was set.
         */
        public Integer heightInGui() {
            return guiHeight != null ? guiHeight
                : height == null ? null : (int) Math.round(height * 540);
        }
    }

    /** Missing optional visuals inherit the tutorial-level defaults. */
    public record Overlay(String dimColor, Double dimOpacity, String highlightColor,
            Integer highlightThickness, Integer highlightPadding, Boolean highlightPulse,
            String panelColor, String borderColor, String textColor, String titleColor, String mutedColor,
            Boolean dim) {
        /**
         * Every field is null; empty() compares against this value using record equality.
         */
        public static final Overlay NONE = new Overlay(null, null, null, null, null,
                null, null, null, null, null, null, null);

        /**
         * The colours are checked with TutorialColors.parse. When present, opacity must lie in
         * 0..1, thickness in 0..8 and padding in 0..32.
         */
        public Overlay {
            for (String color : new String[] {dimColor, highlightColor, panelColor,
                    borderColor, textColor, titleColor, mutedColor})
                if (color != null) TutorialColors.parse(color);
            if (dimOpacity != null && !unit(dimOpacity))
                throw new IllegalArgumentException("Dim opacity must be 0..1");
            if (highlightThickness != null && (highlightThickness < 0 || highlightThickness > 8))
                throw new IllegalArgumentException("Highlight thickness must be 0..8");
            if (highlightPadding != null && (highlightPadding < 0 || highlightPadding > 32))
                throw new IllegalArgumentException("Highlight padding must be 0..32");
        }

        /**
         * Fields are combined one by one, with a non-null field from specific winning. For
         * example, shared opacity 0.6 merged with specific 0.3 gives 0.3, and with a null specific
         * opacity gives 0.6.
         */
        public Overlay merge(Overlay specific) {
            if (specific == null) return this;
            return new Overlay(pick(specific.dimColor, dimColor),
                pick(specific.dimOpacity, dimOpacity),
                pick(specific.highlightColor, highlightColor),
                pick(specific.highlightThickness, highlightThickness),
                pick(specific.highlightPadding, highlightPadding),
                pick(specific.highlightPulse, highlightPulse),
                pick(specific.panelColor, panelColor), pick(specific.borderColor, borderColor),
                pick(specific.textColor, textColor),
                pick(specific.titleColor, titleColor), pick(specific.mutedColor, mutedColor),
                pick(specific.dim, dim));
        }

        public boolean empty() { return this.equals(NONE); }
        private static <T> T pick(T specific, T shared) { return specific == null ? shared : specific; }
    }

    /** Predicate over a mod config value. */
    public record Condition(String mod, String type, String path, String value) {
        /**
         * Mod and path are required, value defaults to "", and type must match a CONFIG_TYPES
         * entry exactly (a null type is rejected).
         */
        public Condition {
            requireText(mod, "condition mod");
            requireText(path, "condition path");
            if (type == null || !CONFIG_TYPES.contains(type))
                throw new IllegalArgumentException("Invalid condition config type: " + type);
            value = java.util.Objects.requireNonNullElse(value, "");
        }
    }

    public record Step(String id, String title, String body, String interaction,
            String advance, List<Highlight> highlights, Bubble bubble, Overlay overlay,
            JsonObject state, JsonObject demo, List<Setup> setup, List<Requirement> require,
            List<Condition> when) {
        /**
         * Same as the canonical constructor with an empty condition list.
         */
        public Step(String id, String title, String body, String interaction,
                String advance, List<Highlight> highlights, Bubble bubble,
                Overlay overlay, JsonObject state, JsonObject demo,
                List<Setup> setup, List<Requirement> require) {
            this(id, title, body, interaction, advance, highlights, bubble, overlay,
                state, demo, setup, require, List.of());
        }

        /**
         * An overlay equal to NONE and an empty state or demo are all stored as null, so such a
         * step neither overrides visuals nor counts as preparing. Per-step limits are 16
         * conditions, 32 highlights, 32 requirements and 64 setup actions.
         */
        public Step {
            requireText(id, "step id");
            requireText(title, "step title");
            body = java.util.Objects.requireNonNullElse(body, "");
            interaction = choice(interaction, INTERACTIONS, "highlighted", "interaction");
            advance = choice(advance, ADVANCES, "button", "advance");
            highlights = highlights == null ? List.of() : List.copyOf(highlights);
            // The default bubble has side "auto" and is centred with width 0.34.
            bubble = bubble == null ? new Bubble("auto", null, null, null) : bubble;
            overlay = overlay == null || overlay.empty() ? null : overlay;
            state = state == null || state.isEmpty() ? null : state.deepCopy();
            demo = demo == null || demo.isEmpty() ? null : demo.deepCopy();
            setup = setup == null ? List.of() : List.copyOf(setup);
            require = require == null ? List.of() : List.copyOf(require);
            when = when == null ? List.of() : List.copyOf(when);
            if (when.size() > MAX_CONDITIONS) throw new IllegalArgumentException("At most 16 conditions: " + id);
            if (highlights.size() > 32 || require.size() > 32 || setup.size() > 64)
                throw new IllegalArgumentException("Too many step targets");
            if (advance.equals("auto") && require.isEmpty())
                throw new IllegalArgumentException("Automatic advance needs an action: " + id);
        }

        /**
         * A plain text step: highlighted interaction, button advance, auto bubble, and no targets.
         */
        public Step(String id, String title, String body) {
            this(id, title, body, null, null, List.of(), null, null, null, null,
                List.of(), List.of(), List.of());
        }

        /** Detached copy. */
        public JsonObject state() { return state == null ? null : state.deepCopy(); }
        public JsonObject demo() { return demo == null ? null : demo.deepCopy(); }
        /**
         * State and demo are null when empty, so only non-empty objects or setup actions make this
         * true.
         */
        public boolean prepares() { return state != null || demo != null || !setup.isEmpty(); }
    }

    /**
     * Null or blank input returns the fallback, which is not checked against the list; any other
     * value must match exactly, case included.
     */
    private static String choice(String value, List<String> allowed, String fallback, String name) {
        if (value == null || value.isBlank()) return fallback;
        if (!allowed.contains(value)) throw new IllegalArgumentException("Invalid " + name + ": " + value);
        return value;
    }

    /**
     * NaN and infinities fail; 0 and 1 are both accepted.
     */
    private static boolean unit(double value) { return Double.isFinite(value) && value >= 0 && value <= 1; }

    /**
     * Text must be non-blank and at most 8192 characters long.
     */
    private static void requireText(String value, String name) {
        if (value == null || value.isBlank() || value.length() > 8192)
            throw new IllegalArgumentException("Invalid " + name);
    }

    /**
     * Maps camelCase fields to snake_case, so guiWidth is read and written as gui_width.
     * ResourceLocation values are read with ResourceLocation.parse and written as their string
     * form.
     */
    private static final Gson JSON = new GsonBuilder()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .registerTypeAdapter(ResourceLocation.class,
            (JsonDeserializer<ResourceLocation>) (j, t, c) -> ResourceLocation.parse(j.getAsString()))
        .registerTypeAdapter(ResourceLocation.class,
            (JsonSerializer<ResourceLocation>) (id, t, c) -> new JsonPrimitive(id.toString()))
        .create();
}

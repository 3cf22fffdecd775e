/*
 * Walks a screen's widget tree into stable string IDs, turns those widgets into screen regions,
 * and maps tutorial highlights to and from those regions. widgets and widgetRegions share one
 * collect and widgetId pass, so an ID names the same widget in both maps while the screen tree is
 * unchanged, and text looks a widget up by that ID. resolve turns a stored highlight into pixels.
 * at, container and capture go the other way: they pick the smallest region under a pointer or
 * around a box and record a highlight tied to it.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import com.solraro.gadgetsandgizmos.lib.tutorial.GuidedTutorial;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;

/**
 * Discovers interactive Minecraft widgets and resolves tutorial highlight targets.
 */
public final class TutorialTargets {
    /**
     * Every generated widget ID starts with this. Other targets use other prefixes, such as the
     * draw/ keys tested in at.
     */
    public static final String WIDGET_PREFIX = "widget/";
    private static final Pattern TRANSIENT_ID = Pattern.compile(
            "(?i)[0-9a-f]{8}[-_][0-9a-f]{4}[-_][0-9a-f]{4}[-_][0-9a-f]{4}[-_][0-9a-f]{12}|[0-9a-f]{32}"
    );

    /**
     * Whether the identifier contains a UUID or a 32-digit hex value.
     */
    public static boolean transientId(String id) {
        // Uses find, so the value may sit anywhere inside a longer ID. Null yields false.
        return id != null && TRANSIENT_ID.matcher(id).find();
    }

    private TutorialTargets() {}

    /** Every visible, nonempty widget in the screen tree, keyed by its generated ID. */
    public static Map<String, AbstractWidget> widgets(ContainerEventHandler root) {
        // Insertion order keeps the depth-first walk order, so callers see widgets in screen-tree
        // order.
        LinkedHashMap<String, AbstractWidget> res = new LinkedHashMap<>();
        collect(root, res);
        return res;
    }

    /** Current geometry for each live widget, keyed by the same IDs used to walk it. */
    public static Map<String, TutorialRegion> widgetRegions(ContainerEventHandler root) {
        return widgetRegions(root, null);
    }

    /**
     * Current widget geometry keyed with the same collision-free IDs used for walking.
     * Callers can supply {@code rendered}; the widgets' own bounds are the fallback.
     */
    public static Map<String, TutorialRegion> widgetRegions(ContainerEventHandler root,
                                                            Map<AbstractWidget, TutorialRegion> rendered) {
        LinkedHashMap<String, TutorialRegion> res = new LinkedHashMap<>();
        Map<String, AbstractWidget> discovered = widgets(root);
        // Identity-based, so two widgets that compare equal are still tracked separately.
        Set<AbstractWidget> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // Seeded with every discovered ID, so rendered-only widgets get suffixed IDs and never
        // overwrite a discovered one.
        Set<String> ids = new HashSet<>(discovered.keySet());
        discovered.forEach((id, widget) -> {
            seen.add(widget);
            // When a rendered map is given, a discovered widget absent from it gets a null region
            // and is left out.
            TutorialRegion region = rendered == null
                    ? new TutorialRegion(widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight())
                    : rendered.get(widget);
            if (region != null && !region.empty()) res.put(id, region);
        });
        if (rendered != null) {
            rendered.forEach((widget, region) -> {
                // seen.add is false for widgets handled above, so only widgets the walk did not
                // reach are added, and only if they are visible.
                if (seen.add(widget) && widget.visible && !region.empty()) res.put(widgetId(widget, ids), region);
            });
        }
        return res;
    }

    /**
     * The user text behind a text field, or null for other widgets. The caller must decide
     * whether returning this data is acceptable for the present event.
     */
    public static String text(ContainerEventHandler root, String id) {
        AbstractWidget widget = widgets(root).get(id);
        // Only these two text widget types yield a value. Any other widget, or an unknown ID,
        // gives null.
        if (widget instanceof EditBox field) return field.getValue();
        if (widget instanceof MultiLineEditBox field) return field.getValue();
        return null;
    }

    /** Resolve a named target or fractional fallback to current screen geometry. */
    public static TutorialRegion resolve(Map<String, TutorialRegion> targets,
                                         GuidedTutorial.Highlight highlight,
                                         int width, int height) {
        // A blank target skips the named lookup, and a missing or empty named region falls through
        // to the fractional region.
        TutorialRegion found = highlight.target().isBlank() ? null : targets.get(highlight.target());
        if (found != null && !found.empty()) return found;
        if (highlight.region() == null) return null;
        if (highlight.anchor() == null) return TutorialRegion.of(highlight.region(), width, height);

        // The region is scaled by the anchor's size and then shifted by its origin. For example,
        // an anchor at (100, 50) sized 200x80 whose region scales to (20, 10, 40, 16) gives (120,
        // 60, 40, 16). A missing or empty anchor yields null.
        TutorialRegion anchor = targets.get(highlight.anchor());
        if (anchor == null || anchor.empty()) return null;
        TutorialRegion rel = TutorialRegion.of(highlight.region(), anchor.width(), anchor.height());
        return new TutorialRegion(anchor.x() + rel.x(), anchor.y() + rel.y(),
                rel.width(), rel.height());
    }

    /** The narrowest target that wholly encloses a region, relevant for widget-local fallbacks. */
    public static Map.Entry<String, TutorialRegion> container(Map<String, TutorialRegion> targets,
                                                              TutorialRegion region) {
        Map.Entry<String, TutorialRegion> best = null;
        for (var entry : targets.entrySet()) {
            TutorialRegion val = entry.getValue();
            // The candidate must enclose all four edges of the region, and areas are multiplied as
            // long so they cannot overflow. With strict <, equal areas keep the earlier entry. For
            // example, region (10, 10, 5, 5) inside both (0, 0, 100, 100) and (5, 5, 20, 20) picks
            // the 20x20 one.
            if (!val.empty()
                    && region.x() >= val.x() && region.y() >= val.y()
                    && region.right() <= val.right() && region.bottom() <= val.bottom()
                    && (best == null || ((long) val.width() * val.height())
                    < ((long) best.getValue().width() * best.getValue().height()))) {
                best = entry;
            }
        }
        return best;
    }

    /** The narrowest target that receives the given pointer position. */
    public static Map.Entry<String, TutorialRegion> at(Map<String, TutorialRegion> targets,
                                                       double x, double y) {
        Map.Entry<String, TutorialRegion> best = null;
        for (var entry : targets.entrySet()) {
            TutorialRegion region = entry.getValue();
            if (region.empty() || !region.contains(x, y)) continue;
            if (best == null || ((long) region.width() * region.height())
                    < ((long) best.getValue().width() * best.getValue().height())) best = entry;
        }
        // With no hit, or when the smallest hit is not a draw/ target, that result stands.
        if (best == null || !best.getKey().startsWith("draw/")) return best;
        // Prefer the smallest non-drawn target under the pointer, as long as it is at most
        // four times the area of the drawn target.
        long limit = (long) best.getValue().width() * best.getValue().height() * 4;
        Map.Entry<String, TutorialRegion> named = null;
        for (var entry : targets.entrySet()) {
            TutorialRegion region = entry.getValue();
            long area = (long) region.width() * region.height();
            if (entry.getKey().startsWith("draw/") || !region.contains(x, y) || area > limit) continue;
            if (named == null || area < (long) named.getValue().width() * named.getValue().height()) named = entry;
        }
        return named != null ? named : best;
    }

    /**
     * Capture a highlight for a region, anchored to its narrowest container when requested.
     */
    public static GuidedTutorial.Highlight capture(Map<String, TutorialRegion> targets,
                                                   TutorialRegion region,
                                                   boolean anchored,
                                                   int width, int height) {
        // Without anchoring, or when nothing encloses the region, the highlight is stored relative
        // to the whole screen with a blank target.
        Map.Entry<String, TutorialRegion> parent = anchored ? container(targets, region) : null;
        if (parent == null) return new GuidedTutorial.Highlight("", region.relative(width, height));

        TutorialRegion box = parent.getValue();
        TutorialRegion local = new TutorialRegion(
                region.x() - box.x(), region.y() - box.y(), region.width(), region.height());
        // A container touching or crossing a screen edge gets its local offset through relative,
        // and others through fraction, both sized by the container. The container's key is stored
        // in the highlight so resolve can look it up as the anchor.
        boolean docked = box.x() <= 0 || box.y() <= 0 || box.right() >= width || box.bottom() >= height;
        var rect = docked ? local.relative(box.width(), box.height())
                : local.fraction(box.width(), box.height());
        return new GuidedTutorial.Highlight("", rect, null, null, null, parent.getKey());
    }

    /** A stable, portable descriptive fragment for generated target IDs. */
    public static String slug(String text) {
        // Example: "Save & Quit!" becomes "save_quit". Each run of other characters turns into one
        // underscore, and underscores at the edges are trimmed. Locale.ROOT keeps lowercasing
        // independent of the user's locale, and text with no letters or digits gives an empty
        // string.
        String res = text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        return res.length() > 48 ? res.substring(0, 48) : res;
    }

    private static void collect(ContainerEventHandler root, Map<String, AbstractWidget> res) {
        // The identity set stops a listener reachable twice, or through a cycle, from being
        // visited again.
        Set<GuiEventListener> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayDeque<GuiEventListener> pending = new ArrayDeque<>();
        Set<String> ids = new HashSet<>();
        pending.add(root);
        while (!pending.isEmpty()) {
            // Children are pushed last-to-first and popped from the end, so the first child is
            // visited first and the walk is a pre-order depth-first traversal.
            GuiEventListener child = pending.removeLast();
            if (!seen.add(child)) continue;
            if (child instanceof AbstractWidget widget) {
                // The ID is claimed before the visibility and size checks, so hidden or zero-size
                // widgets still reserve their names. Suffixes of later same-named widgets
                // therefore do not shift when those widgets appear or vanish.
                String id = widgetId(widget, ids);
                // The continue also skips the children of a hidden widget.
                if (!widget.visible) continue;
                if (widget.getWidth() > 0 && widget.getHeight() > 0) res.put(id, widget);
            }
            if (child instanceof ContainerEventHandler nested) {
                List<? extends GuiEventListener> children = nested.children();
                for (int idx = children.size() - 1; idx >= 0; idx--) pending.add(children.get(idx));
            }
        }
    }

    private static String widgetId(AbstractWidget widget, Set<String> ids) {
        // The label is tried first, then the class's simple name, then "widget". Duplicates get
        // _2, _3 and so on, for example widget/done then widget/done_2.
        String base = slug(widget.getMessage().getString());
        if (base.isEmpty()) base = slug(widget.getClass().getSimpleName());
        if (base.isEmpty()) base = "widget";
        String id = WIDGET_PREFIX + base;
        int idx = 2;
        while (!ids.add(id)) id = WIDGET_PREFIX + base + "_" + idx++;
        return id;
    }
}

/*
 * Records and replays the navigation actions a tutorial performs before its steps. record appends
 * Setup actions and merges runs of type actions, and it stops for good once a size limit is hit,
 * after which snapshot returns null. point turns a pointer position into an action that names the
 * hit target and stores the position relative to both that target and the screen. resolve reverses
 * this on the current screen, preferring the target when it is present and falling back to the
 * screen position.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solraro.gadgetsandgizmos.lib.tutorial.GuidedTutorial;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TutorialNavigation {
    public record Point(double x, double y, String argument) {}

    private static final Gson GSON = new Gson();
    /**
     * This is the maximum number of stored actions, enforced by both record and read.
     */
    private static final int LIMIT = 512;
    private final List<GuidedTutorial.Setup> actions = new ArrayList<>();
    /**
     * Becomes false once a limit is hit and stays false until clear, while record ignores all
     * input.
     */
    private boolean complete = true;

    public void clear() {
        actions.clear();
        complete = true;
    }

    public boolean complete() { return complete; }

    public boolean empty() { return actions.isEmpty(); }

    /**
     * Adjacent type actions merge into one: typing a then b gives a single action with value ab
     * and an empty target. A merge adds no entry, so it never counts toward LIMIT. Merged text
     * longer than 8192 characters marks the recording incomplete instead.
     */
    public void record(GuidedTutorial.Setup action) {
        if (!complete) return;
        if (action.type().equals("type") && !actions.isEmpty()
            && actions.getLast().type().equals("type")) {
            var previous = actions.getLast();
            if (previous.value().length() + action.value().length() > 8192) {
                complete = false;
                return;
            }
            actions.set(actions.size() - 1, new GuidedTutorial.Setup("type", "",
                previous.value() + action.value()));
            return;
        }
        if (actions.size() >= LIMIT) {
            complete = false;
            return;
        }
        actions.add(action);
    }

    /**
     * Returns null when incomplete, so a truncated list is never produced as if it were whole.
     */
    public JsonArray snapshot() {
        if (!complete) return null;
        var result = new JsonArray();
        for (var action : actions) {
            var item = new JsonObject();
            item.addProperty("type", action.type());
            item.addProperty("target", action.target());
            item.addProperty("value", action.value());
            result.add(item);
        }
        return result;
    }

    /**
     * Rejects more than LIMIT entries and any type other than click, scroll, type or key. Entries
     * that are not objects, or that lack a field, throw from Gson. The result cannot be modified.
     */
    public static List<GuidedTutorial.Setup> read(JsonArray data) {
        if (data.size() > LIMIT) throw new IllegalArgumentException("Navigation exceeds 512 actions");
        var result = new ArrayList<GuidedTutorial.Setup>();
        for (var value : data) {
            var item = value.getAsJsonObject();
            String type = item.get("type").getAsString();
            if (!List.of("click", "scroll", "type", "key").contains(type)) {
                throw new IllegalArgumentException("Unsupported navigation action: " + type);
            }
            result.add(new GuidedTutorial.Setup(type, item.get("target").getAsString(),
                item.get("value").getAsString()));
        }
        return List.copyOf(result);
    }

    /**
     * When the hit target is transient, a draw/stable/ region under the same point replaces it if
     * one exists. target_x and target_y are fractions of the hit region: x 110 over a region at x
     * 100 with width 20 gives 0.5. With no hit, the target becomes screen/viewport and only the
     * screen-relative point is stored.
     */
    public static GuidedTutorial.Setup point(String type,
                                             Map<String, TutorialRegion> targets, double x, double y,
                                             String argument, int width, int height) {
        var hit = TutorialTargets.at(targets, x, y);
        if (hit != null && TutorialTargets.transientId(hit.getKey())) {
            var stable = new LinkedHashMap<String, TutorialRegion>();
            targets.forEach((id, region) -> {
                if (id.startsWith("draw/stable/")) stable.put(id, region);
            });
            var replacement = TutorialTargets.at(stable, x, y);
            if (replacement != null) hit = replacement;
        }
        var data = new JsonObject();
        data.addProperty("argument", argument);
        var region = new TutorialRegion(
            (int) Math.floor(x), (int) Math.floor(y), 1, 1).relative(width, height);
        data.add("point", GSON.toJsonTree(region));
        if (hit != null) {
            data.addProperty("target_x", (x - hit.getValue().x()) / hit.getValue().width());
            data.addProperty("target_y", (y - hit.getValue().y()) / hit.getValue().height());
        }
        return new GuidedTutorial.Setup(type, hit == null ? "screen/viewport" : hit.getKey(), data.toString());
    }

    /**
     * A value not starting with a brace resolves to the target's centre with the value as the
     * argument; for example, a box at 107,50 of size 18 gives 116,59. JSON values use the stored
     * fractions on a present, non-empty target and reject any fraction outside 0 to 1. Without
     * such a target, the stored screen point is rescaled to the current size and rejected if it
     * falls off screen. Any parse failure gives null.
     */
    public static Point resolve(GuidedTutorial.Setup action, Map<String, TutorialRegion> targets,
                                int width, int height) {
        var target = targets.get(action.target());
        if (!action.value().stripLeading().startsWith("{")) {
            if (target == null || target.empty()) return null;
            return new Point(target.x() + target.width() / 2.0,
                target.y() + target.height() / 2.0, action.value());
        }
        try {
            var data = JsonParser.parseString(action.value()).getAsJsonObject();
            String argument = data.get("argument").getAsString();
            if (target != null && !target.empty()) {
                double x = data.has("target_x") ? data.get("target_x").getAsDouble() : 0.5;
                double y = data.has("target_y") ? data.get("target_y").getAsDouble() : 0.5;
                if (!Double.isFinite(x) || !Double.isFinite(y) || x < 0 || y < 0 || x > 1
                    || y > 1) {
                    return null;
                }
                return new Point(target.x() + target.width() * x, target.y() + target.height() * y, argument);
            }
            var region = TutorialRegion.of(
                GSON.fromJson(data.get("point"), GuidedTutorial.Rect.class), width, height);
            if (region.clip(width, height).empty()) return null;
            return new Point(region.x() + 0.5, region.y() + 0.5, argument);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}

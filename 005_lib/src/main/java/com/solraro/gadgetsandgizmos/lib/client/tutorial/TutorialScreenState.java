/*
 * Snapshots widget values on a screen into JSON keyed by the ids from TutorialTargets.widgets, and
 * writes them back later. Each entry may hold text, scroll, selected, label or value, depending on
 * the widget type. restore looks widgets up by the same ids, so a snapshot only applies where
 * those ids still resolve.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import com.google.gson.JsonObject;
import com.solraro.gadgetsandgizmos.lib.mixin.TutorialScrollWidgetAccess;
import com.solraro.gadgetsandgizmos.lib.mixin.TutorialSliderAccess;

import java.util.Map;

import net.minecraft.client.gui.components.AbstractScrollWidget;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;

/** Captures and restores simple client-side widget state on a screen. */
public final class TutorialScreenState {
    private TutorialScreenState() {}

    public static JsonObject capture(Screen screen) {
        JsonObject result = new JsonObject();
        // Scroll and slider values are read through the accessor interfaces cast onto the widget.
        TutorialTargets.widgets(screen).forEach((id, widget) -> {
            JsonObject entry = new JsonObject();
            if (widget instanceof EditBox field) entry.addProperty("text", field.getValue());
            if (widget instanceof MultiLineEditBox multiLine) entry.addProperty("text", multiLine.getValue());
            if (widget instanceof AbstractScrollWidget scroll) entry.addProperty("scroll",
                    ((TutorialScrollWidgetAccess) scroll).gadgetsngizmos$scrollAmount());
            if (widget instanceof AbstractSelectionList<?> list) entry.addProperty("scroll", list.getScrollAmount());
            if (widget instanceof Checkbox box) entry.addProperty("selected", box.selected());
            if (widget instanceof CycleButton<?> cycle) entry.addProperty("label", cycle.getMessage().getString());
            if (widget instanceof AbstractSliderButton slider) entry.addProperty("value",
                    ((TutorialSliderAccess) slider).gadgetsngizmos$value());
            // Widgets of types that record nothing are left out, rather than stored as empty
            // objects.
            if (!entry.isEmpty()) result.add(id, entry);
        });
        return result;
    }

    /** @return the number of requested states that could not be represented or reapplied */
    public static int restore(Screen screen, JsonObject state) {
        int failed = 0;
        Map<String, AbstractWidget> widgets = TutorialTargets.widgets(screen);
        for (var entry : state.entrySet()) {
            AbstractWidget widget = widgets.get(entry.getKey());
            // A missing widget or a non-object entry counts as one failure.
            if (widget == null || !entry.getValue().isJsonObject()) {
                failed++;
                continue;
            }
            JsonObject data = entry.getValue().getAsJsonObject();
            // A RuntimeException, such as a non-numeric scroll value, counts the entry once. Any
            // setters already applied earlier in that entry remain applied.
            try {
                if (data.has("text") && widget instanceof EditBox field) field.setValue(data.get("text").getAsString());
                if (data.has("text") && widget instanceof MultiLineEditBox multiLine) multiLine.setValue(data.get("text").getAsString());
                if (data.has("scroll") && widget instanceof AbstractScrollWidget scroller) ((TutorialScrollWidgetAccess) scroller)
                        .gadgetsngizmos$setScrollAmount(data.get("scroll").getAsDouble());
                if (data.has("scroll") && widget instanceof AbstractSelectionList<?> list)
                    list.setClampedScrollAmount(data.get("scroll").getAsDouble());
                // The checkbox is toggled through onPress only when its state differs, so it goes
                // through the same press handler as a click.
                if (data.has("selected") && widget instanceof Checkbox box
                        && box.selected() != data.get("selected").getAsBoolean()) box.onPress();
                if (data.has("label") && widget instanceof CycleButton<?> cycle) {
                    String label = data.get("label").getAsString();
                    // The cycle button is pressed until its label matches, up to 64 presses. If no
                    // label matches, it stays wherever those presses left it and one failure is
                    // counted.
                    for (int index = 0; index < 64 && !cycle.getMessage().getString().equals(label); index++) cycle.onPress();
                    if (!cycle.getMessage().getString().equals(label)) failed++;
                }
                if (data.has("value") && widget instanceof AbstractSliderButton slider) ((TutorialSliderAccess) slider)
                        .gadgetsngizmos$setValue(data.get("value").getAsDouble());
            } catch (RuntimeException ignored) {
                failed++;
            }
        }
        return failed;
    }
}

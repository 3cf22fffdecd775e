// Stand-in for REI: widget factories, written from this project's calls; not the real API.
package me.shedaniel.rei.api.client.gui.widgets;

import me.shedaniel.math.Point;
import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.client.gui.DrawableConsumer;

public final class Widgets {
    private Widgets() {
    }

    public static Widget createRecipeBase(Rectangle bounds) {
        return new Widget() {
        };
    }

    public static Widget createDrawableWidget(DrawableConsumer consumer) {
        return new Widget() {
        };
    }

    public static Slot createSlot(Point point) {
        return new Slot(point);
    }
}

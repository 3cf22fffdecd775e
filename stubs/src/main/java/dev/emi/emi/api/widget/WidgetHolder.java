// Stand-in for EMI: the widgets a recipe shows, written from this project's calls; not the real API.
package dev.emi.emi.api.widget;

import dev.emi.emi.api.stack.EmiIngredient;

public interface WidgetHolder {
    int getWidth();

    int getHeight();

    DrawableWidget addDrawable(int x, int y, int width, int height, DrawableWidget.DrawableWidgetConsumer consumer);

    SlotWidget addSlot(EmiIngredient stack, int x, int y);
}

// Stand-in for Minecraft client: a widget with a scrolled inner area, written from this project's calls; not the real API.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractScrollWidget extends AbstractWidget {
    private double scrollAmount;

    public AbstractScrollWidget(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    protected abstract int getInnerHeight();

    protected int getMaxScrollAmount() {
        return Math.max(0, getInnerHeight() - (height - 8));
    }

    protected double scrollAmount() {
        return scrollAmount;
    }

    protected void setScrollAmount(double amount) {
        scrollAmount = Math.clamp(amount, 0.0, getMaxScrollAmount());
    }
}

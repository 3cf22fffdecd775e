// Stand-in for Minecraft client: a scrolled list of entries, written from this project's calls; not the real API.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractWidget {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;
    private E selected;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public List<E> children() {
        return children;
    }

    public E getSelected() {
        return selected;
    }

    protected int getMaxPosition() {
        return children.size() * itemHeight + 4;
    }

    public int getMaxScroll() {
        return Math.max(0, getMaxPosition() - (height - 4));
    }

    public double getScrollAmount() {
        return scrollAmount;
    }

    /**
     * Unlike Minecraft, which clamps the scroll to 0..getMaxScroll(), this stub stores any value,
     * so a caller can leave it negative or past the end.
     */
    public void setScrollAmount(double amount) {
        scrollAmount = amount;
    }

    public void setClampedScrollAmount(double amount) {
        scrollAmount = Math.clamp(amount, 0.0, getMaxScroll());
    }

    public abstract static class Entry<E extends Entry<E>> implements net.minecraft.client.gui.components.events.GuiEventListener {
        public abstract void render(net.minecraft.client.gui.GuiGraphics graphics, int index, int top, int left, int width, int height,
            int mouseX, int mouseY, boolean hovering, float partialTick);
    }
}

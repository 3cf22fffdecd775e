// Stand-in for Create: a widget whose integer state the mouse wheel changes within a range, written from this project's calls; not the real API.
package com.simibubi.create.foundation.gui.widget;

import java.util.function.Consumer;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public class ScrollInput extends AbstractWidget {
    protected int state;
    protected int min = 0;
    protected int max = 1;
    protected Component title = Component.empty();
    protected Label displayLabel;
    protected Consumer<Integer> onScroll;

    public ScrollInput(int x, int y, int width, int height) {
        super(x, y, width, height, Component.empty());
    }

    /** The range of states: min inclusive, max exclusive. */
    public ScrollInput withRange(int min, int max) {
        this.min = min;
        this.max = max;
        return this;
    }

    /** Called every tick by the screen (the stand-in has no timed tooltip to update). */
    public void tick() {
    }

    /** The tooltip: the title. */
    public java.util.List<Component> getToolTip() {
        return title == null ? java.util.List.of() : java.util.List.of(title);
    }

    public ScrollInput titled(Component title) {
        this.title = title;
        return this;
    }

    public ScrollInput calling(Consumer<Integer> onScroll) {
        this.onScroll = onScroll;
        return this;
    }

    public ScrollInput writingTo(Label label) {
        this.displayLabel = label;
        writeToLabel();
        return this;
    }

    public int getState() {
        return state;
    }

    /** Sets the state, kept within the range. */
    public ScrollInput setState(int state) {
        this.state = Math.max(min, Math.min(max - 1, state));
        writeToLabel();
        return this;
    }

    protected void writeToLabel() {
        if (displayLabel != null) displayLabel.text = Component.literal(String.valueOf(state));
    }
}

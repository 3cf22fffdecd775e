// Stand-in for Create: a row of configuration widgets, each bound to a key of the data it edits, written from this project's calls; not the real API.
package com.simibubi.create.foundation.gui;

import com.simibubi.create.foundation.gui.widget.Label;
import com.simibubi.create.foundation.gui.widget.ScrollInput;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.createmod.catnip.data.Pair;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;

public class ModularGuiLine {
    private final List<Pair<AbstractWidget, String>> widgets = new ArrayList<>();

    public void add(Pair<AbstractWidget, String> field) {
        widgets.add(field);
    }

    /** Draws the backgrounds of the line's fields (plain: nothing is drawn). */
    public void renderWidgetBG(int guiLeft, net.minecraft.client.gui.GuiGraphics graphics) {
    }

    public void clear() {
        widgets.clear();
    }

    public boolean isEmpty() {
        return widgets.isEmpty();
    }

    public void forEach(Consumer<AbstractWidget> action) {
        widgets.forEach(pair -> action.accept(pair.getFirst()));
    }

    /** Fills each widget from the data under its key, then hands labels to the second consumer and the rest to the first. */
    public void loadValues(CompoundTag data, Consumer<AbstractWidget> addRenderable, Consumer<AbstractWidget> addRenderableOnly) {
        for (Pair<AbstractWidget, String> pair : widgets) {
            AbstractWidget widget = pair.getFirst();
            if (widget instanceof EditBox box) box.setValue(data.getString(pair.getSecond()));
            if (widget instanceof ScrollInput scroll) scroll.setState(data.getInt(pair.getSecond()));
            if (widget instanceof Label) addRenderableOnly.accept(widget);
            else addRenderable.accept(widget);
        }
    }

    /** Writes each text or scroll widget's value into the data under its key. */
    public void saveValues(CompoundTag data) {
        for (Pair<AbstractWidget, String> pair : widgets) {
            if (pair.getFirst() instanceof EditBox box) data.putString(pair.getSecond(), box.getValue());
            if (pair.getFirst() instanceof ScrollInput scroll) data.putInt(pair.getSecond(), scroll.getState());
        }
    }
}

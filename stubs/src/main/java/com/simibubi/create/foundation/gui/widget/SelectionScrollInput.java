// Stand-in for Create: a scroll input choosing one of a list of options, written from this project's calls; not the real API.
package com.simibubi.create.foundation.gui.widget;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class SelectionScrollInput extends ScrollInput {
    protected List<? extends Component> options = new ArrayList<>();

    public SelectionScrollInput(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public ScrollInput forOptions(List<? extends Component> options) {
        this.options = options;
        withRange(0, options.size());
        writeToLabel();
        return this;
    }

    @Override
    protected void writeToLabel() {
        if (displayLabel != null && state >= 0 && state < options.size()) displayLabel.text = options.get(state);
    }
}

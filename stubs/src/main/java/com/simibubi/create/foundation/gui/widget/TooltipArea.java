// Stand-in for Create: an invisible area of a screen that shows a tooltip, written from this project's calls; not the real API.
package com.simibubi.create.foundation.gui.widget;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public class TooltipArea extends AbstractWidget {
    private final List<Component> toolTip = new ArrayList<>();

    public TooltipArea(int x, int y, int width, int height) {
        super(x, y, width, height, Component.empty());
    }

    public List<Component> getToolTip() {
        return toolTip;
    }
}

// Stand-in for Create: a text label widget, written from this project's calls; not the real API.
package com.simibubi.create.foundation.gui.widget;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public class Label extends AbstractWidget {
    public Component text;
    public boolean hasShadow;

    public Label(int x, int y, Component text) {
        super(x, y, 16, 16, text);
        this.text = text;
    }

    public Label withShadow() {
        hasShadow = true;
        return this;
    }
}

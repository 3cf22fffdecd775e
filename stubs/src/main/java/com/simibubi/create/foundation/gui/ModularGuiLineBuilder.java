// Stand-in for Create: builds a ModularGuiLine's widgets, written from this project's calls; not the real API.
package com.simibubi.create.foundation.gui;

import com.simibubi.create.foundation.gui.widget.Label;
import com.simibubi.create.foundation.gui.widget.SelectionScrollInput;
import java.util.function.BiConsumer;
import net.createmod.catnip.data.Pair;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Adds widgets, offset from the builder's origin, to the target line along with their data keys.
 */
public class ModularGuiLineBuilder {
    private final Font font;
    private final ModularGuiLine target;
    private final int x;
    private final int y;

    public ModularGuiLineBuilder(Font font, ModularGuiLine target, int x, int y) {
        this.font = font;
        this.target = target;
        this.x = x;
        this.y = y;
    }

    public ModularGuiLineBuilder addSelectionScrollInput(int x, int width, BiConsumer<SelectionScrollInput, Label> inputTransform, String dataKey) {
        SelectionScrollInput input = new SelectionScrollInput(this.x + x, y - 4, width, 18);
        Label label = new Label(this.x + x + 5, y, Component.empty());
        inputTransform.accept(input, label);
        input.writingTo(label);
        target.add(Pair.of(label, "Dummy"));
        target.add(Pair.of(input, dataKey));
        return this;
    }

    /** A text box; the stand-in passes no tooltip area (null) to the transform. */
    public ModularGuiLineBuilder addTextInput(int x, int width, BiConsumer<EditBox, Object> inputTransform, String dataKey) {
        EditBox box = new EditBox(font, this.x + x, y, width, 10, Component.empty());
        inputTransform.accept(box, null);
        // Create also adds a tooltip area to the line at this point, but this stub adds none.
        target.add(Pair.of(box, dataKey));
        return this;
    }
}

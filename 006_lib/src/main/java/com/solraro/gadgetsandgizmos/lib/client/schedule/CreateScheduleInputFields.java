/*
 * Builds an off-screen copy of a schedule input's configuration widgets so their values can be
 * listed, read and changed by key. The constructor lets the input fill a ModularGuiLine through a
 * builder whose selection inputs record their option lists, while the line's add override indexes
 * each keyed widget. Values are loaded from the input's data once, at construction. edit writes a
 * string into one widget and, if the widget keeps it unchanged, returns the merged data.
 */
package com.solraro.gadgetsandgizmos.lib.client.schedule;

import com.simibubi.create.content.trains.schedule.IScheduleInput;
import com.simibubi.create.foundation.gui.ModularGuiLine;
import com.simibubi.create.foundation.gui.ModularGuiLineBuilder;
import com.simibubi.create.foundation.gui.widget.Label;
import com.simibubi.create.foundation.gui.widget.ScrollInput;
import com.simibubi.create.foundation.gui.widget.SelectionScrollInput;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.createmod.catnip.data.Pair;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public final class CreateScheduleInputFields {
    private final Map<String, AbstractWidget> widgets = new LinkedHashMap<>();
    private final Map<String, List<Component>> selectors = new LinkedHashMap<>();
    private final ModularGuiLine line = new ModularGuiLine() {
        @Override
        public void add(Pair<AbstractWidget, String> field) {
            super.add(field);
            // The labels paired with selectors are added under the reserved "Dummy" key, so
            // skipping it leaves only real field keys in widgets.
            if (!"Dummy".equals(field.getSecond())) {
                widgets.put(field.getSecond(), field.getFirst());
            }
        }
    };

    public CreateScheduleInputFields(IScheduleInput input, Font font) {
        // Positions hardly matter because this class never draws the widgets.
        input.initConfigurationWidgets(new ModularGuiLineBuilder(font, line, 0, 4) {
            @Override
            public ModularGuiLineBuilder addSelectionScrollInput(int x, int w,
                                                                 BiConsumer<SelectionScrollInput, Label> transform,
                                                                 String key) {
                // Records the option list of each selector so it can be queried by key
                SelectionScrollInput input = new SelectionScrollInput(x, 0, w, 18) {
                    @Override
                    public ScrollInput forOptions(List<? extends Component> options) {
                        // The options are copied, so later changes to the caller's list do not
                        // alter what choices returns.
                        selectors.put(key, List.copyOf(options));
                        return super.forOptions(options);
                    }
                };
                Label label = new Label(x + 5, 4, Component.empty());
                label.withShadow();
                transform.accept(input, label);
                input.writingTo(label);
                // The label goes in first under "Dummy", so the add override keeps it out of
                // widgets and only the input is indexed by key.
                line.add(Pair.of(label, "Dummy"));
                line.add(Pair.of(input, key));
                return this;
            }
        });
        // Both callbacks do nothing because the widgets are never shown, and loading only sets
        // their values.
        line.loadValues(input.getData(), widget -> {
        }, widget -> {
        });
    }

    public CompoundTag data(IScheduleInput input) {
        // The line saves into a copy, so the input's own data is never changed here.
        CompoundTag data = input.getData().copy();
        line.saveValues(data);
        return data;
    }

    /**
     * An unknown key, or a selector whose options were never set, gives an empty list.
     */
    public List<Component> choices(String key) {
        return selectors.getOrDefault(key, List.of());
    }

    public CompoundTag edit(IScheduleInput input, String key, String val) {
        AbstractWidget widget = widgets.get(key);
        if (widget instanceof EditBox box) {
            box.setValue(val);
            // If the box filters or shortens the text, its value differs from val and null reports
            // the rejection.
            return box.getValue().equals(val) ? data(input) : null;
        }
        if (widget instanceof ScrollInput scroll) {
            try {
                // Non-numeric text lands in the catch below and yields null.
                int r = Integer.parseInt(val);
                scroll.setState(r);
                // Null is returned when the state read back is not the parsed number.
                return scroll.getState() == r ? data(input) : null;
            } catch (NumberFormatException err) {
                return null;
            }
        }
        // Unknown keys and other widget kinds cannot be edited.
        return null;
    }
}

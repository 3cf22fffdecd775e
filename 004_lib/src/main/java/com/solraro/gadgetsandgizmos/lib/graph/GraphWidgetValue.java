/*
 * Packs a widget canvas into a graph value of type "widget" and unpacks it again. capture builds a
 * fresh canvas compound from widget data, sized through WidgetCanvasProjection, and hands it to
 * of. payload reverses that, and summary reads the unpacked canvas to make a short text.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.solraro.gadgetsandgizmos.lib.display.WidgetCanvasProjection;
import com.solraro.gadgetsandgizmos.lib.graph.edit.GraphDataValue;

import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class GraphWidgetValue {

    public static final String TYPE = "widget";
    public static final String VALUES = "PortValues";
    public static final String APPEARANCE = "CanvasAppearance";

    private GraphWidgetValue() {
    }

    /**
     * True only when the port itself is named "widget" and the outputs map also declares it with
     * type "widget".
     */
    public static boolean isGeneratedOutput(Map<String, String> outputs, String port) {
        return TYPE.equals(port) && TYPE.equals(outputs.get(port));
    }

    public static GraphValue of(CompoundTag canvas) {
        return new GraphValue(TYPE, GraphDataNbt.fromCompound(canvas));
    }

    public static GraphValue capture(CompoundTag data, CompoundTag values,
            UnaryOperator<CompoundTag> resolve) {
        // Same as the four-argument form, with Constrain written as false.
        return capture(data, values, false, resolve);
    }

    public static GraphValue capture(CompoundTag data, CompoundTag values,
            boolean constrain, UnaryOperator<CompoundTag> resolve) {
        CompoundTag canvas = new CompoundTag();
        canvas.putInt("WidgetWidth", WidgetCanvasProjection.canvasWidth(data));
        canvas.putInt("WidgetHeight", WidgetCanvasProjection.canvasHeight(data));
        canvas.put(VALUES, values.copy());
        canvas.putBoolean("Constrain", constrain);
        if (data.contains(APPEARANCE, Tag.TAG_COMPOUND))
            canvas.put(APPEARANCE, data.getCompound(APPEARANCE).copy());
        ListTag elements = new ListTag();
        // Each element is copied before resolve sees it, so the resolver may change it without
        // touching the source data; a null result drops that element from the canvas.
        for (Tag raw : data.getList("WidgetElements", Tag.TAG_COMPOUND)) {
            CompoundTag elm = resolve.apply(((CompoundTag) raw).copy());
            if (elm != null)
                elements.add(elm.copy());
        }
        canvas.put("WidgetElements", elements);
        return of(canvas);
    }

    public static CompoundTag payload(GraphValue val) {
        // A null, non-widget or non-compound value gives an empty compound, so callers never
        // receive null.
        return val != null && TYPE.equals(val.type())
                && val.value() instanceof GraphDataValue.CompoundValue data ? GraphDataNbt.toCompound(data) : new CompoundTag();
    }

    public static String summary(GraphValue val) {
        CompoundTag canvas = payload(val);
        // For a canvas holding one element the text ends in "- 1 element"; any other count, zero
        // included, uses "elements".
        int count = canvas.getList("WidgetElements", Tag.TAG_COMPOUND).size();
        return WidgetCanvasProjection.canvasWidth(canvas) + " x " + WidgetCanvasProjection.canvasHeight(canvas) + " - " + count + (count == 1 ? " element" : " elements");
    }
}

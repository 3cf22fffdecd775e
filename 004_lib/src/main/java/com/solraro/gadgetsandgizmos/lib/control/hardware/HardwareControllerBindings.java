/*
 * Names of controller inputs that graphs and controls can bind to. Every binding id starts with
 * "hardware:": the standard gamepad names (left_x, a, dpad_up ...), raw "axis_N"/"button_N", and
 * hat directions "hat_N_up" and so on. A binding for one device carries the device id before the
 * input: "hardware:<device>/<input>".
 */
package com.solraro.gadgetsandgizmos.lib.control.hardware;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HardwareControllerBindings {
    public static final String PREFIX = "hardware:";
    /** The standard gamepad axes and buttons, in the mapping's index order. */
    private static final List<String> MAPPED_AXES = List.of("left_x", "left_y", "right_x", "right_y", "left_trigger", "right_trigger");
    private static final List<String> MAPPED_BUTTONS = List.of("a", "b", "x", "y", "left_bumper", "right_bumper", "back", "start",
            "guide", "left_thumb", "right_thumb", "dpad_up", "dpad_right", "dpad_down", "dpad_left");
    private static final int RAW_AXES = 16;
    private static final int RAW_BUTTONS = 32;
    private static final int HATS = 4;
    private static final List<String> HAT_DIRECTIONS = List.of("up", "right", "down", "left");
    private static final List<BindingOption> OPTIONS = build();

    /** A bindable input with the label shown for it. */
    public record BindingOption(String id, String label) {}

    private HardwareControllerBindings() {
    }

    private static List<BindingOption> build() {
        List<BindingOption> options = new ArrayList<>();
        for (String axis : MAPPED_AXES) options.add(new BindingOption(PREFIX + axis, label(axis)));
        for (String button : MAPPED_BUTTONS) options.add(new BindingOption(PREFIX + button, label(button)));
        for (int index = 0; index < RAW_AXES; index++) options.add(new BindingOption(PREFIX + "axis_" + index, "Axis " + index));
        for (int index = 0; index < RAW_BUTTONS; index++) options.add(new BindingOption(PREFIX + "button_" + index, "Button " + index));
        for (int hat = 0; hat < HATS; hat++)
            for (String direction : HAT_DIRECTIONS)
                options.add(new BindingOption(PREFIX + "hat_" + hat + "_" + direction, "Hat " + hat + " " + label(direction)));
        return List.copyOf(options);
    }

    private static String label(String name) {
        StringBuilder text = new StringBuilder();
        for (String word : name.split("_")) {
            if (!text.isEmpty()) text.append(' ');
            text.append(word.length() <= 1 ? word.toUpperCase() : Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
        return text.toString();
    }

    /** Every binding, in a fixed order (the order the snapshot payload indexes). */
    public static List<BindingOption> options() {
        return OPTIONS;
    }

    /** The bindings a controller reports (ids present in available), in the fixed order. */
    public static List<BindingOption> options(Collection<String> available) {
        return OPTIONS.stream().filter(option -> available.contains(option.id())).toList();
    }

    /** The binding for one device: "hardware:<device>/<input>"; an empty device leaves it as it is. */
    public static String forDevice(String binding, String device) {
        if (device == null || device.isEmpty() || !binding.startsWith(PREFIX)) return binding;
        return PREFIX + device + "/" + binding.substring(Math.max(PREFIX.length(), binding.lastIndexOf('/') + 1));
    }

    /** The readings of a controller by binding: axes as they are, buttons as 1 or 0. */
    public static Map<String, Double> values(HardwareControllerState state) {
        Map<String, Double> values = new LinkedHashMap<>();
        double[] axes = state.axes();
        boolean[] buttons = state.buttons();
        if (state.mapped()) {
            for (int index = 0; index < Math.min(axes.length, MAPPED_AXES.size()); index++)
                values.put(PREFIX + MAPPED_AXES.get(index), axes[index]);
            for (int index = 0; index < Math.min(buttons.length, MAPPED_BUTTONS.size()); index++)
                values.put(PREFIX + MAPPED_BUTTONS.get(index), buttons[index] ? 1.0 : 0.0);
        } else {
            for (int index = 0; index < Math.min(axes.length, RAW_AXES); index++) values.put(PREFIX + "axis_" + index, axes[index]);
            for (int index = 0; index < Math.min(buttons.length, RAW_BUTTONS); index++)
                values.put(PREFIX + "button_" + index, buttons[index] ? 1.0 : 0.0);
        }
        return values;
    }
}

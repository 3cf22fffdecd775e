/*
 * Packs a map of hardware binding ids to double values into a FriendlyByteBuf and rebuilds it on
 * read. write first sends a table of distinct device names, then one entry per value with the
 * device's table index, the INPUTS position of its input plus one (zero means the input string
 * follows literally), and the double. read checks every count and index before rebuilding keys
 * with HardwareControllerBindings.forDevice, so both sides must build INPUTS in the same order.
 */
package com.solraro.gadgetsandgizmos.lib.control.hardware;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

public final class HardwareControllerSnapshot {
    public static final int MAX_VALUES = 2048;
    private static final int MAX_DEVICES = 17;
    private static final List<String> INPUTS = HardwareControllerBindings.options().stream().map(HardwareControllerBindings.BindingOption::id).toList();
    private HardwareControllerSnapshot() {}

    public static void write(FriendlyByteBuf buffer, Map<String, Double> values) {
        if (values.size() > MAX_VALUES) throw new IllegalArgumentException("Too many hardware inputs");
        List<String> devices = new ArrayList<>();
        // Devices keep first-seen order, and bindings without a device add the empty string, so
        // every binding finds its device in the table.
        for (String id : values.keySet()) if (!devices.contains(device(id))) devices.add(device(id));
        if (devices.size() > MAX_DEVICES) throw new IllegalArgumentException("Too many hardware devices");
        buffer.writeVarInt(devices.size());
        devices.forEach(device -> buffer.writeUtf(device, 48));
        buffer.writeVarInt(values.size());
        values.forEach((binding, value) -> {
            String device = device(binding);
            // For example hardware:pad/axis becomes device pad and input hardware:axis, while an
            // id with no device part is sent whole.
            String input = device.isEmpty() ? binding : "hardware:" + binding.substring(binding.lastIndexOf('/') + 1);
            int idx = INPUTS.indexOf(input);
            buffer.writeVarInt(devices.indexOf(device));
            buffer.writeVarInt(idx + 1);
            if (idx < 0) buffer.writeUtf(input, 64);
            buffer.writeDouble(value);
        });
    }

    public static Map<String, Double> read(FriendlyByteBuf buffer) {
        int deviceCount = buffer.readVarInt();
        if (deviceCount < 0 || deviceCount > MAX_DEVICES) throw new IllegalArgumentException("Invalid hardware device count");
        List<String> devices = new ArrayList<>();
        for (int idx = 0; idx < deviceCount; idx++) devices.add(buffer.readUtf(48));
        int count = buffer.readVarInt();
        if (count < 0 || count > MAX_VALUES) throw new IllegalArgumentException("Invalid hardware input count");
        Map<String, Double> values = new LinkedHashMap<>();
        for (int idx = 0; idx < count; idx++) {
            int device = buffer.readVarInt(); int input = buffer.readVarInt();
            // input is one more than an INPUTS index, so INPUTS.size() itself is still a valid
            // value.
            if (device < 0 || device >= devices.size() || input < 0 || input > INPUTS.size()) throw new IllegalArgumentException("Invalid hardware input index");
            String binding = input == 0 ? buffer.readUtf(64) : INPUTS.get(input - 1);
            values.put(HardwareControllerBindings.forDevice(binding, devices.get(device)), buffer.readDouble());
        }
        return values;
    }
    private static String device(String binding) {
        int end = binding.lastIndexOf('/');
        // A slash inside the hardware: prefix, or no slash at all (index -1), yields the empty
        // device.
        return end < "hardware:".length() ? "" : binding.substring("hardware:".length(), end);
    }
}

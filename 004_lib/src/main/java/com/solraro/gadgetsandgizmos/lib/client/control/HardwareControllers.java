/*
 * Reads game controllers through GLFW and turns their inputs into named binding values. connected
 * enumerates present joysticks as Device records whose id combines GUID and slot. values samples
 * one device, using the standardized gamepad layout when available plus raw axes, buttons and
 * hats. snapshot combines every device under device-specific binding names and exposes the
 * automatic device under plain names too. Ids are rebuilt on every call, so a selection saved from
 * an earlier session that no longer matches reads as disconnected and yields no values.
 */
package com.solraro.gadgetsandgizmos.lib.client.control;

import com.solraro.gadgetsandgizmos.lib.control.hardware.HardwareControllerBindings;
import com.solraro.gadgetsandgizmos.lib.control.hardware.HardwareControllerState;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWGamepadState;
import org.lwjgl.system.MemoryStack;

public final class HardwareControllers {
    private HardwareControllers() {
    }

    public static List<Device> connected() {
        List<Device> devices = new ArrayList<>();
        for (int slot = GLFW.GLFW_JOYSTICK_1; slot <= GLFW.GLFW_JOYSTICK_LAST; slot++) {
            if (!GLFW.glfwJoystickPresent(slot)) continue;
            String guid = GLFW.glfwGetJoystickGUID(slot);
            String name = GLFW.glfwGetJoystickName(slot);
            // GLFW slots start at 0 while labels count from 1: a pad in slot 0 with GUID G and
            // name "Pad" gets id "G/0" and label "Pad (1)".
            devices.add(new Device(slot, (guid == null ? "unknown" : guid) + "/" + slot,
                    (name == null || name.isBlank() ? "Controller" : name) + " (" + (slot + 1) + ")",
                    GLFW.glfwJoystickIsGamepad(slot)));
        }
        return List.copyOf(devices);
    }

    public static List<String> selectionIds(String selected) {
        List<String> ids = new ArrayList<>();
        ids.add("automatic");
        connected().forEach(device -> ids.add(device.id()));
        // A saved selection that is not plugged in is kept in the list so it stays visible; label
        // then shows it as a disconnected controller.
        if (selected != null && !selected.isEmpty() && !ids.contains(selected)) ids.add(selected);
        return List.copyOf(ids);
    }

    public static String label(String id) {
        if (id == null || id.isEmpty() || "automatic".equals(id)) return "Automatic";
        return connected().stream().filter(device -> device.id().equals(id))
                .map(Device::label).findFirst().orElse("Disconnected controller");
    }

    // Binding options come from the values of the selected controller, or the automatic one.
    public static List<HardwareControllerBindings.BindingOption> bindingOptions(String selected) {
        List<Device> devices = connected();
        // An id matching no connected device resolves to null, values returns an empty map, and
        // the options are built from no bindings.
        Device device = selected == null || selected.isEmpty() || "automatic".equals(selected) ? automatic(devices)
                : devices.stream().filter(entry -> entry.id().equals(selected)).findFirst().orElse(null);
        return HardwareControllerBindings.options(values(device).keySet());
    }

    // Every controller is stored under device-specific bindings; the automatic one also under the plain bindings.
    public static Snapshot snapshot() {
        List<Device> devices = connected();
        Device automatic = automatic(devices);
        Map<String, Double> values = new LinkedHashMap<>();
        Map<String, Double> automaticValues = Map.of();
        for (Device device : devices) {
            Map<String, Double> sampled = values(device);
            if (device.equals(automatic)) automaticValues = sampled;
            sampled.forEach((binding, val) -> values.put(
                    HardwareControllerBindings.forDevice(binding, device.id()), val));
        }
        // Added after all per-device entries, so the automatic device's readings also appear under
        // unqualified binding names; with no devices both maps stay empty.
        values.putAll(automaticValues);
        return new Snapshot(values, automaticValues);
    }

    public static Map<String, Double> values(Device device) {
        if (device == null || !GLFW.glfwJoystickPresent(device.slot())) return Map.of();
        String guid = GLFW.glfwGetJoystickGUID(device.slot());
        // If another controller took the slot since enumeration, the GUID no longer matches the id
        // and nothing is read, instead of reporting the wrong device's inputs.
        if (!device.id().equals((guid == null ? "unknown" : guid) + "/" + device.slot())) return Map.of();
        FloatBuffer axes = GLFW.glfwGetJoystickAxes(device.slot());
        ByteBuffer buttons = GLFW.glfwGetJoystickButtons(device.slot());
        // At most 16 axes and 32 buttons are copied, read by absolute index from the buffer
        // position without moving it.
        double[] rawAxes = new double[axes == null ? 0 : Math.min(axes.remaining(), 16)];
        boolean[] rawButtons = new boolean[buttons == null ? 0 : Math.min(buttons.remaining(), 32)];
        for (int idx = 0; idx < rawAxes.length; idx++) rawAxes[idx] = axes.get(axes.position() + idx);
        for (int idx = 0; idx < rawButtons.length; idx++)
            rawButtons[idx] = buttons.get(buttons.position() + idx) == GLFW.GLFW_PRESS;
        Map<String, Double> res = new LinkedHashMap<>();
        // Standardized devices also get the mapped gamepad layout of 6 axes and 15 buttons; the
        // state struct lives on the LWJGL stack and is freed when the try block ends.
        if (device.standardized()) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                GLFWGamepadState state = GLFWGamepadState.malloc(stack);
                if (GLFW.glfwGetGamepadState(device.slot(), state)) {
                    double[] mappedAxes = new double[6];
                    boolean[] mappedButtons = new boolean[15];
                    for (int idx = 0; idx < mappedAxes.length; idx++) mappedAxes[idx] = state.axes(idx);
                    for (int idx = 0; idx < mappedButtons.length; idx++)
                        mappedButtons[idx] = state.buttons(idx) == GLFW.GLFW_PRESS;
                    res.putAll(HardwareControllerBindings.values(new HardwareControllerState(
                            device.slot(), device.label(), true, mappedAxes, mappedButtons)));
                }
            }
        }
        // Raw readings are added after the mapped ones, so a binding key produced by both ends up
        // with the raw value.
        res.putAll(HardwareControllerBindings.values(new HardwareControllerState(
                device.slot(), device.label(), false, rawAxes, rawButtons)));
        ByteBuffer hats = GLFW.glfwGetJoystickHats(device.slot());
        int[] directions = {GLFW.GLFW_HAT_UP, GLFW.GLFW_HAT_RIGHT, GLFW.GLFW_HAT_DOWN, GLFW.GLFW_HAT_LEFT};
        String[] labels = {"up", "right", "down", "left"};
        // Up to 4 hats, each a bit mask: a hat pushed up-right has both the up and right bits set,
        // so hat_0_up and hat_0_right are both 1.0 and the other two are 0.0.
        if (hats != null) for (int idx = 0; idx < Math.min(hats.remaining(), 4); idx++) {
            int state = hats.get(hats.position() + idx);
            for (int direction = 0; direction < directions.length; direction++)
                res.put("hardware:hat_" + idx + "_" + labels[direction], (state & directions[direction]) != 0
                        ? 1.0 : 0.0);
        }
        return Map.copyOf(res);
    }

    public static Device automatic(List<Device> devices) {
        // Prefers the first device with a standardized gamepad mapping, falls back to the first
        // present device, and returns null when none are connected.
        return devices.stream().filter(Device::standardized).findFirst()
                .orElse(devices.isEmpty() ? null : devices.getFirst());
    }

    public record Snapshot(Map<String, Double> values, Map<String, Double> automatic) {
        /**
         * Both maps are copied into immutable maps, so later changes to the caller's maps do not
         * reach the snapshot.
         */
        public Snapshot {
            values = Map.copyOf(values);
            automatic = Map.copyOf(automatic);
        }
    }

    public record Device(int slot, String id, String label, boolean standardized) {
    }
}

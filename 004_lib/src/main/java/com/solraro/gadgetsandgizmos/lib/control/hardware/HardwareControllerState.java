/*
 * One reading of a game controller: its joystick slot and label, whether the readings follow the
 * standard gamepad mapping (6 axes, 15 buttons) or are the device's raw axes and buttons.
 */
package com.solraro.gadgetsandgizmos.lib.control.hardware;

public record HardwareControllerState(int slot, String label, boolean mapped, double[] axes, boolean[] buttons) {
    public HardwareControllerState {
        axes = axes.clone();
        buttons = buttons.clone();
    }
}

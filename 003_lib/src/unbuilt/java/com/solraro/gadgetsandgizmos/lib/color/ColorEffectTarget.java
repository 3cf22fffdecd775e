/*
 * Lets callers read a target's color effect preset and apply a new one.
 */
package com.solraro.gadgetsandgizmos.lib.color;

public interface ColorEffectTarget {
    ColorEffectPreset colorEffect();
    void applyColorEffect(ColorEffectPreset preset);
}

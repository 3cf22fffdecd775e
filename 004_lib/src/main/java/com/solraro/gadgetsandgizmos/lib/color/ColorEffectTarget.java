/*
 * Contract for anything that holds a color preset; colorEffectTarget lets an implementor route
 * reads and writes to another target.
 */
package com.solraro.gadgetsandgizmos.lib.color;

public interface ColorEffectTarget {
    default boolean acceptsColorEffect() {
        return true;
    }

    default ColorEffectTarget colorEffectTarget() {
        return this;
    }

    ColorEffectPreset colorEffect();

    void applyColorEffect(ColorEffectPreset preset);
}

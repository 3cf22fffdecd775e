/*
 * Reads a slider's value field and calls its setValue, letting tutorial code move a slider through
 * the slider's own setter by casting it to this interface.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import net.minecraft.client.gui.components.AbstractSliderButton;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AbstractSliderButton.class)
public interface TutorialSliderAccess {
    @Accessor("value")
    double gadgetsngizmos$value();

    @Invoker("setValue")
    void gadgetsngizmos$setValue(double value);
}

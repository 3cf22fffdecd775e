/*
 * Invoker interface for a scroll widget's scroll position, so tutorial code can read and set it by
 * casting the widget.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import net.minecraft.client.gui.components.AbstractScrollWidget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AbstractScrollWidget.class)
public interface TutorialScrollWidgetAccess {
    @Invoker("scrollAmount")
    double gadgetsngizmos$scrollAmount();

    @Invoker("setScrollAmount")
    void gadgetsngizmos$setScrollAmount(double amount);
}

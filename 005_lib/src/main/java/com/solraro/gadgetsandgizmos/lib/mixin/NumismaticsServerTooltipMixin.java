/*
 * In four Create Numismatics salepoint classes, replaces each LangBuilder.forGoggles call inside
 * createTooltip with addTo on the same tooltip list. The line is then added through addTo rather
 * than forGoggles. @Pseudo and require = 0 let this load when those classes or calls are absent.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import java.util.List;

import net.createmod.catnip.lang.LangBuilder;
import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = {
        "dev.ithundxr.createnumismatics.content.salepoint.SalepointBlockEntity",
        "dev.ithundxr.createnumismatics.content.salepoint.states.ItemSalepointState",
        "dev.ithundxr.createnumismatics.content.salepoint.states.FluidSalepointState",
        "dev.ithundxr.createnumismatics.content.salepoint.states.EnergySalepointState"
}, remap = false)
public abstract class NumismaticsServerTooltipMixin {

    @Redirect(
            method = "createTooltip",
            at = @At(value = "INVOKE",
                    target = "Lnet/createmod/catnip/lang/LangBuilder;forGoggles(Ljava/util/List;)V"),
            require = 0
    )
    private void serverTooltip(LangBuilder line, List<? super MutableComponent> tooltip) {
        // Receives the same builder and list the original forGoggles call would have used.
        line.addTo(tooltip);
    }
}

/*
 * Lets players use Create smart block entities from beyond normal reach. Access is granted when
 * ViewInteractionContext allows it for the entity, or, on the server, when
 * ViewBlockInteractions.menuReach allows its position.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.view.ViewBlockInteractions;
import com.solraro.gadgetsandgizmos.lib.view.ViewInteractionContext;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SmartBlockEntity.class)
public abstract class ViewInteractionCreateMenuMixin {

    @Inject(method = "canPlayerUse", at = @At("HEAD"), cancellable = true)
    private void remoteMenuReach(final Player player, final CallbackInfoReturnable<Boolean> info) {
        final SmartBlockEntity entity = (SmartBlockEntity) (Object) this;
        // && binds tighter than ||, so menuReach is only tried for a ServerPlayer. When neither
        // check passes, canPlayerUse runs its own test unchanged.
        if (ViewInteractionContext.canUse(player, entity) || player instanceof ServerPlayer server && ViewBlockInteractions.menuReach(server, entity.getBlockPos())) info.setReturnValue(true);
    }
}

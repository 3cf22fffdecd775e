package calvobex.mixin;

import com.simibubi.create.content.equipment.toolbox.ToolboxBlockEntity;
import com.simibubi.create.content.equipment.toolbox.ToolboxHandler;

import calvobex.SubLevelPositions;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The same adapter as RedstoneLinkNetworkHandlerMixin, for toolbox reach: a toolbox on a carriage
 * sits at sub-level coordinates, so its range is measured from where it really is.
 */
@Mixin(ToolboxHandler.class)
public abstract class ToolboxHandlerMixin {

    /**
     * Runs at HEAD. A definite answer replaces Create's check, and null keeps it.
     */
    @Inject(method = "withinRange", at = @At("HEAD"), cancellable = true)
    private static void ctf$reachFromWhereTheToolboxReallyIs(Player player, ToolboxBlockEntity toolbox,
                                                             CallbackInfoReturnable<Boolean> cir) {
        // Same level, or leave it to Create's own check.
        if (player == null || toolbox == null || player.level() != toolbox.getLevel()) return;

        // Measured from the player's exact position, not their block position. The limit is
        // Create's getMaxRange for this player.
        Boolean answer = SubLevelPositions.withinRange(player.position(), toolbox.getBlockPos(),
                ToolboxHandler.getMaxRange(player));
        if (answer != null) cir.setReturnValue(answer);
    }
}

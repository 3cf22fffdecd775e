package calvobex.mixin;

import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.infrastructure.config.AllConfigs;

import calvobex.SubLevelPositions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Redstone link range measured from where the linked blocks really are. A link on a carriage sits at
 * sub-level coordinates, so Create's own range check would compare the wrong positions. Only the
 * range check is wrapped; the networks themselves are untouched.
 */
@Mixin(RedstoneLinkNetworkHandler.class)
public abstract class RedstoneLinkNetworkHandlerMixin {

    /**
     * Static, like the target method. A non-null answer cancels Create's check, and false cancels
     * it as surely as true.
     */
    @Inject(method = "withinRange", at = @At("HEAD"), cancellable = true)
    private static void ctf$rangeFromWhereTheBlocksReallyAre(IRedstoneLinkable from, IRedstoneLinkable to,
                                                             CallbackInfoReturnable<Boolean> cir) {
        // Same subject: leave the answer to Create.
        if (from == to) return;

        // See SubLevelPositions.withinRange for when we answer; null leaves it to Create.
        Boolean answer = SubLevelPositions.withinRange(from.getLocation(), to.getLocation(),
                AllConfigs.server().logistics.linkRange.get());
        // Null keeps Create's own comparison of the raw locations.
        if (answer != null) cir.setReturnValue(answer);
    }
}

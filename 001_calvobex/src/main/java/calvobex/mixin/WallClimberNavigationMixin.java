package calvobex.mixin;

import calvobex.ClimberTargets;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Climbers whose stored target lies on a train.
 *
 * Once the path is done, the navigation keeps chasing its stored pathToPosition. When ClimberTargets
 * claims that target, the vanilla tick is skipped: a reached target is cleared, otherwise the mob is
 * steered straight to the target's world position.
 */
@Mixin(WallClimberNavigation.class)
public abstract class WallClimberNavigationMixin {

    /**
     * Shadowed as writable so a reached train target can be cleared from here.
     */
    @Shadow
    @Nullable
    private BlockPos pathToPosition;

    /**
     * "tick()V" names the no-argument tick explicitly.
     */
    @Inject(method = "tick()V", at = @At("HEAD"), cancellable = true)
    private void ctf$climberTargetOnTheTrain(CallbackInfo ci) {
        PathNavigation self = (PathNavigation) (Object) this;
        // Acts only once the path is finished. While a path is being followed, vanilla ticks as
        // usual.
        if (pathToPosition == null || !self.isDone()) return;

        PathNavigationAccessor fields = (PathNavigationAccessor) this;
        Mob mob = fields.ctf$mob();
        ClimberTargets.Decision d = ClimberTargets.decide(mob, pathToPosition);
        if (!d.ours()) return; // not a train target: vanilla handles it

        if (d.reached()) {
            // Clearing the target stops the navigation chasing it on later ticks.
            pathToPosition = null;
        } else {
            // Steers straight at the world position, using the navigation's own speed modifier.
            mob.getMoveControl().setWantedPosition(d.worldTarget().x, d.worldTarget().y, d.worldTarget().z,
                    fields.ctf$speedModifier());
        }
        // Cancels in both branches, so vanilla's tick never acts on a train target.
        ci.cancel();
    }

}

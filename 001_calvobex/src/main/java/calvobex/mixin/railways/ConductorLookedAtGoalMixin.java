package calvobex.mixin.railways;

import calvobex.RailsConductors;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The goal that makes the conductor stand still and look at you is skipped whenever
 * RailsConductors has the conductor operate something on the train's plot instead.
 */
@Mixin(targets = "com.railwayteam.railways.content.conductor.ConductorEntity$ConductorLookedAtGoal", remap = false)
public abstract class ConductorLookedAtGoalMixin {
    /**
     * With require = 0, a missing start method skips the injection and the goal runs as upstream.
     */
    @Inject(method = "start", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void ctf$pressWhatIsOnTheTrain(CallbackInfo ci) {
        // This relies on the goal being a JobBasedGoal, which the accessor mixin makes a
        // ConductorGoalAccess.
        RailsConductors.ConductorGoalAccess access = (RailsConductors.ConductorGoalAccess) this;
        // The goal is skipped only when the conductor really took an action on the plot.
        if (RailsConductors.operateOnThePlot(access.ctf$conductor())) ci.cancel();
    }
}

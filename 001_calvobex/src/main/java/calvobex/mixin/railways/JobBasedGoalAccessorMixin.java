package calvobex.mixin.railways;

import com.railwayteam.railways.content.conductor.ConductorEntity;

import calvobex.RailsConductors;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Reaches the conductor inside each of its goals - {@code protected final} upstream, read
 * through a {@code @Shadow}. */
@Mixin(targets = "com.railwayteam.railways.content.conductor.ConductorEntity$JobBasedGoal", remap = false)
public abstract class JobBasedGoalAccessorMixin implements RailsConductors.ConductorGoalAccess {

    @Shadow(remap = false)
    @Final
    protected ConductorEntity conductor;

    @Override
    public Mob ctf$conductor() {
        // Returned as a Mob, so the interface needs no Railways type.
        return (Mob) (Object) this.conductor;
    }
}

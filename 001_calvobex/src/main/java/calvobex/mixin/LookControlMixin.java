/*
 * Sends a mob's look target through MobLook. When MobLook.projectIntoWorld maps the requested
 * point to a world position, this writes that position and the rotation limits into LookControl's
 * own fields and cancels setLookAt. Otherwise the original method runs with the coordinates it was
 * given.
 */
package calvobex.mixin;

import calvobex.MobLook;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LookControl.class)
public abstract class LookControlMixin {

    @Shadow @Final
    protected Mob mob;

    @Shadow protected float yMaxRotSpeed;
    @Shadow protected float xMaxRotAngle;
    @Shadow protected int lookAtCooldown;
    @Shadow protected double wantedX;
    @Shadow protected double wantedY;
    @Shadow protected double wantedZ;

    /** Looks at the projected world position when {@link MobLook} provides one. */
    @Inject(method = "setLookAt(DDDFF)V", at = @At("HEAD"), cancellable = true)
    private void ctf$lookAtTheBlockOnTheTrain(
            double x, double y, double z, float maxYRotSpeed, float maxXRotAngle,
            CallbackInfo ci
    ) {
        // A null result means no projection applies, and vanilla setLookAt goes on with the
        // untouched x, y and z.
        Vec3 world = MobLook.projectIntoWorld(mob, x, y, z);
        if (world == null) return;

        wantedX = world.x;
        wantedY = world.y;
        wantedZ = world.z;
        yMaxRotSpeed = maxYRotSpeed;
        xMaxRotAngle = maxXRotAngle;
        // These mirror the assignments in vanilla setLookAt, including the two-tick cooldown. Only
        // the target coordinates differ.
        lookAtCooldown = 2;
        ci.cancel();
    }
}

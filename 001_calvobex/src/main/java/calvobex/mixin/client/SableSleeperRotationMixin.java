/*
 * Makes Sable's getEntityOrientation return null for a sleeping living entity other than a player
 * whose sleeping position lies in a sub-level, as found by Sable.HELPER.getContaining; every other
 * entity, players included, falls through to Sable's method.
 */
package calvobex.mixin.client;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinhelpers.camera.camera_rotation.EntitySubLevelRotationHelper;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.function.Function;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.joml.Quaterniond;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A sleeping living entity other than a player, whose bed lies inside a
 *  sub-level, gets no sub-level orientation. */
@Mixin(value = EntitySubLevelRotationHelper.class, remap = false)
public abstract class SableSleeperRotationMixin {
    /** HEAD + cancellable: does not touch Sable's method beyond that. */
    @Inject(method = "getEntityOrientation", at = @At("HEAD"), cancellable = true, require = 0)
    private static void ctf$sleeperIsTurnedOnce(Entity entity, Function<SubLevel, Pose3dc> pose, float partialTick,
                                                EntitySubLevelRotationHelper.Type type,
                                                CallbackInfoReturnable<Quaterniond> cir) {
        // isPresent is tested before get, and the containment lookup runs only when a position
        // exists; the returned null replaces Sable's whole result, so callers receive null instead
        // of a quaternion.
        if (entity instanceof LivingEntity living && !(entity instanceof Player)
                && living.isSleeping() && living.getSleepingPos().isPresent()
                && Sable.HELPER.getContaining(living.level(), living.getSleepingPos().get()) != null)
            cir.setReturnValue(null);
    }
}

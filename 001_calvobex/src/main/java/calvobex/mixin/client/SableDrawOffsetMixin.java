package calvobex.mixin.client;

import calvobex.client.DrawOffset;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.network.client.ClientSableInterpolationState;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Applies {@link DrawOffset} to the snapshot pointer a client sub-level
 *  interpolates with, so its drawn pose can be held back. */
@Mixin(value = ClientSubLevel.class, remap = false)
public abstract class SableDrawOffsetMixin {
    /** The pointer {@code tick()} passes to the snapshot interpolator. */
    @ModifyArg(method = "tick()V",
               at = @At(value = "INVOKE",
                        target = "Ldev/ryanhcode/sable/network/client/SubLevelSnapshotInterpolator;tick(D)V"),
               require = 0)
    private double ctf$retardThePointer(double pointer) {
        // Only the argument passed to the interpolator's tick changes; Sable's snapshots are left
        // as they are. With require = 0, a missing call site skips this hook instead of failing
        // the load.
        return DrawOffset.pointerFor((ClientSubLevel) (Object) this, pointer);
    }

    /** The pointer used to sample the initial pose in
     *  {@code setInitialPosesFrom}. */
    @ModifyArg(method = "setInitialPosesFrom(Ldev/ryanhcode/sable/network/client/ClientSableInterpolationState;)V",
               at = @At(value = "INVOKE",
                        target = "Ldev/ryanhcode/sable/network/client/SubLevelSnapshotInterpolator;getSampleAt(DLdev/ryanhcode/sable/companion/math/Pose3d;)V"),
               index = 0, require = 0)
    private double ctf$retardTheSeed(double pointer) {
        // Index 0 is the double pointer. The Pose3d that receives the sample is passed through
        // unchanged, so only the sampling time moves.
        return DrawOffset.seedPointerFor((ClientSubLevel) (Object) this, pointer);
    }

    /** A sub-level split from another takes over its parent's offset. */
    @Inject(method = "wasSplitFrom(Ldev/ryanhcode/sable/network/client/ClientSableInterpolationState;"
                     + "Ldev/ryanhcode/sable/sublevel/ClientSubLevel;"
                     + "Ldev/ryanhcode/sable/companion/math/Pose3dc;)V",
            at = @At("HEAD"), require = 0)
    private void ctf$inheritTheOffset(ClientSableInterpolationState state, ClientSubLevel parent, Pose3dc pose,
                                      CallbackInfo ci) {
        // At HEAD, so the child holds the parent's offset before the rest of wasSplitFrom runs.
        DrawOffset.inheritScope((ClientSubLevel) (Object) this, parent);
    }
}

package calvobex.mixin.client;

import com.simibubi.create.content.decoration.slidingDoor.SlidingDoorBlockEntity;
import com.simibubi.create.content.decoration.slidingDoor.SlidingDoorRenderer;

import calvobex.TrainFunctionality;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Did Create's own renderer get asked about the door at all? While the door probe is on, logs
 * each door position and state the sliding door renderer is asked to draw.
 *
 * <p>{@code require = 0}: the day Create renames this method, the mod keeps starting.
 */
@Mixin(SlidingDoorRenderer.class)
public class SlidingDoorProbeMixin {

    /**
     * Beyond a million blocks on X or Z counts as a train plot. This only picks the wording of the
     * log line.
     */
    private static final int PLOT_EDGE = 1_000_000;
    /**
     * Concurrent set because rendering may touch it off the main thread. The key is position plus
     * state, so a door logs again each time its state changes.
     */
    private static final java.util.Set<String> SAID = java.util.concurrent.ConcurrentHashMap.newKeySet();

    @Inject(method = "renderSafe(Lcom/simibubi/create/content/decoration/slidingDoor/SlidingDoorBlockEntity;"
            + "FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"), require = 0)
    private void ctf$sayItWasAsked(SlidingDoorBlockEntity door, float partialTicks,
                                   com.mojang.blaze3d.vertex.PoseStack ms,
                                   net.minecraft.client.renderer.MultiBufferSource buffer,
                                   int light, int overlay, CallbackInfo ci) {
        // Checked first, so nothing else is done while the probe is off.
        if (!calvobex.client.RenderTakeover.doorProbe()) return;
        BlockPos pos = door.getBlockPos();
        boolean onATrain = Math.abs(pos.getX()) > PLOT_EDGE || Math.abs(pos.getZ()) > PLOT_EDGE;
        // The size is checked before adding, so up to 41 entries are logged in all.
        if (SAID.size() > 40) return;
        if (SAID.add(pos.toShortString() + " " + door.getBlockState())) {
            TrainFunctionality.LOG.info("[CTF] door probe: Create's sliding door renderer WAS asked to draw "
                            + "the door at {} ({}), state {}", pos.toShortString(),
                    onATrain ? "on a train, at its plot" : "in the world", door.getBlockState());
        }
    }
}

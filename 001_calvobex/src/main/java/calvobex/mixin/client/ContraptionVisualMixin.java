package calvobex.mixin.client;

import com.simibubi.create.content.contraptions.render.ContraptionVisual;

import calvobex.TrainLinks;
import calvobex.client.RenderTakeover;

import dev.engine_room.flywheel.api.visualization.VisualEmbedding;

import net.minecraft.world.entity.Entity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** While a contraption is linked, collapses its Flywheel embedding to a zero
 *  scale so the structure is not drawn. */
@Mixin(value = ContraptionVisual.class, remap = false, priority = 2000)
public abstract class ContraptionVisualMixin {
    @Shadow
    protected VisualEmbedding embedding;

    /** TAIL: after the method has set its own matrices. */
    @Inject(method = "setEmbeddingMatrices", at = @At("TAIL"))
    private void ctf$collapseWhenReplaced(float partialTick, CallbackInfo ci) {
        // Checked first, so nothing is collapsed while the takeover is disabled.
        if (RenderTakeover.off())
            return;
        Entity entity = ((EntityVisualAccessor) this).ctf$entity();
        if (!TrainLinks.isLinked(entity))
            return;
        TrainLinks.firstTime("Flywheel structure collapsed", entity);
        // Runs after Create has set its matrices, so this overwrites them. Scaling by zero maps
        // every vertex to one point, and the normal matrix is left as identity.
        embedding.transforms(new Matrix4f().scaling(0f), new Matrix3f());
    }
}

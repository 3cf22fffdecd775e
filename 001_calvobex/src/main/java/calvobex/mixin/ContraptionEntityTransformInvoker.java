/*
 * An invoker that lets other code call AbstractContraptionEntity's makeStructureTransform. The
 * StructureTransform it returns maps the contraption's local positions into the world. Cast the
 * entity to this interface to call it.
 */
package calvobex.mixin;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.StructureTransform;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = AbstractContraptionEntity.class, remap = false)
public interface ContraptionEntityTransformInvoker {

    @Invoker("makeStructureTransform")
    StructureTransform ctf$makeStructureTransform();
}

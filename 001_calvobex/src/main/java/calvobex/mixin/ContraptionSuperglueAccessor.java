/*
 * A Mixin accessor that returns Contraption's private superglue list, the AABB boxes that hold the
 * contraption's glue areas.
 */
package calvobex.mixin;

import com.simibubi.create.content.contraptions.Contraption;

import java.util.List;

import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = Contraption.class, remap = false)
public interface ContraptionSuperglueAccessor {

    @Accessor("superglue")
    List<AABB> ctf$superglue();
}

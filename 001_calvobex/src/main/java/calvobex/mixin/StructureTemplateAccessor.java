/*
 * Mixin generates this getter when the game loads, so casting a StructureTemplate to this
 * interface reads its private entity info list.
 */
package calvobex.mixin;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes a template's private entity list.
 */
@Mixin(StructureTemplate.class)
public interface StructureTemplateAccessor {

    @Accessor("entityInfoList")
    List<StructureTemplate.StructureEntityInfo> ctf$entityInfoList();
}

/*
 * Hooks a contraption entity's lifecycle into the link records kept by TrainLinks and
 * SubLevelLinks. A linked entity reports that it should not collide. Disassembly calls
 * SubLevelLinks once before Create's own code runs and again after it returns, so the two calls
 * bracket the blocks being put back. The link is written after Create's extra save data and read
 * back after Create loads its own, so it survives a save and reload.
 */
package calvobex.mixin;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import calvobex.SubLevelLinks;
import calvobex.TrainLinks;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbstractContraptionEntity.class, priority = 2000)
public abstract class AbstractContraptionEntityMixin {

    /** No invisible wall where the train used to be. */
    @Inject(method = "sable$shouldCollide", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void ctf$noColliderWhenReplaced(CallbackInfoReturnable<Boolean> cir) {
        // Because the injection has require = 0, nothing fails when no sable$shouldCollide method
        // exists. When the method does exist, a linked entity answers false and the method's own
        // body is skipped.
        if (TrainLinks.isLinked((Entity) (Object) this)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "disassemble", at = @At("HEAD"))
    private void ctf$syncBlocksBeforeDisassembly(CallbackInfo ci) {
        // This runs at HEAD, so SubLevelLinks sees the contraption before Create puts any block
        // back.
        SubLevelLinks.beforeDisassembly((AbstractContraptionEntity) (Object) this);
    }

    /** The train is back in the world; take its replacement out of it. */
    @Inject(method = "disassemble", at = @At("RETURN"))
    private void ctf$removeSubLevelAfterDisassembly(CallbackInfo ci) {
        SubLevelLinks.afterDisassembly((AbstractContraptionEntity) (Object) this);
    }

    @Inject(method = "writeAdditional", at = @At("TAIL"))
    private void ctf$saveLink(CompoundTag tag, HolderLookup.Provider registries, boolean spawnPacket, CallbackInfo ci) {
        // This runs at TAIL, after Create has filled the same tag. It is called whether or not the
        // tag is meant for a spawn packet.
        SubLevelLinks.saveLink((Entity) (Object) this, tag);
    }

    @Inject(method = "readAdditional", at = @At("TAIL"))
    private void ctf$loadLink(CompoundTag tag, boolean spawnPacket, CallbackInfo ci) {
        // Reads back what saveLink wrote, once Create has loaded its own fields from the tag.
        SubLevelLinks.loadLink((Entity) (Object) this, tag);
    }
}

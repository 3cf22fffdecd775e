package calvobex.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.api.contraption.storage.fluid.MountedFluidStorage;
import com.simibubi.create.api.contraption.storage.fluid.MountedFluidStorageWrapper;
import com.simibubi.create.api.contraption.storage.item.MountedItemStorageWrapper;
import com.simibubi.create.content.contraptions.MountedStorageManager;

import calvobex.PlotStorage;
import calvobex.PlotTanks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * MountedStorageManager holds the live item/fluid wrappers a contraption touches. While a bridge to a
 * sub-level exists, the getters answer through PlotStorage instead of Create's own wrappers.
 *
 * When the manager is written, Create's own fluid wrapper is what gets saved, and on unmount a plot
 * tank can keep its slot (PlotTanks).
 */
@Mixin(value = MountedStorageManager.class, remap = false)
public abstract class MountedStorageManagerMixin {

    /**
     * Shadowed so the getters can pass Create's own wrappers to PlotStorage. When the needed
     * wrapper is null, Create's getter runs instead.
     */
    @Shadow protected MountedItemStorageWrapper items;
    @Shadow protected MountedItemStorageWrapper fuelItems;
    @Shadow protected MountedFluidStorageWrapper fluids;

    /**
     * Passed to PlotStorage.allItems so the external handlers stay part of the combined inventory
     * while a bridge exists.
     */
    @Shadow private List<IItemHandlerModifiable> externalHandlers;

    // With a bridge present, answer through PlotStorage before Create's own getters run.
    @Inject(method = "getAllItems", at = @At("HEAD"), cancellable = true)
    private void ctf$realAllItems(CallbackInfoReturnable<CombinedInvWrapper> cir) {
        // The bridge is looked up on every call, not cached, so a bridge made or removed later
        // applies from the next query.
        PlotStorage.Bridge bridge = PlotStorage.bridgeOf((MountedStorageManager) (Object) this);
        // Needs both a bridge and an items wrapper. Without either, Create's own getter runs
        // unchanged.
        if (bridge != null && items != null) cir.setReturnValue(PlotStorage.allItems(bridge, items, externalHandlers));
    }

    @Inject(method = "getMountedItems", at = @At("HEAD"), cancellable = true)
    private void ctf$realMountedItems(CallbackInfoReturnable<MountedItemStorageWrapper> cir) {
        PlotStorage.Bridge bridge = PlotStorage.bridgeOf((MountedStorageManager) (Object) this);
        if (bridge != null && items != null) cir.setReturnValue(PlotStorage.items(bridge, items));
    }

    @Inject(method = "getFuelItems", at = @At("HEAD"), cancellable = true)
    private void ctf$realFuelItems(CallbackInfoReturnable<MountedItemStorageWrapper> cir) {
        PlotStorage.Bridge bridge = PlotStorage.bridgeOf((MountedStorageManager) (Object) this);
        // This checks fuelItems, not items: each getter needs only the wrapper it hands on.
        if (bridge != null && fuelItems != null) cir.setReturnValue(PlotStorage.fuelItems(bridge, fuelItems));
    }

    @Inject(method = "getFluids", at = @At("HEAD"), cancellable = true)
    private void ctf$realFluids(CallbackInfoReturnable<MountedFluidStorageWrapper> cir) {
        // While writing, Create's own tank is what must be saved — see ctf$saveCreatesOwnFluids.
        if (CTF_SAVING.get() > 0) return;
        PlotStorage.Bridge bridge = PlotStorage.bridgeOf((MountedStorageManager) (Object) this);
        if (bridge != null && fluids != null) cir.setReturnValue(PlotStorage.fluids(bridge, fluids));
    }

    /** While this thread is writing the manager, every fluid question answers with Create's own tank.
     *  Reference-counted so a nested write cannot drop it early. */
    @Unique
    private static final ThreadLocal<Integer> CTF_SAVING = ThreadLocal.withInitial(() -> 0);

    /** Hands write() Create's own fluid wrapper, so nothing PlotStorage wrapped ends up in the saved
     *  data. Disabled by the system property ctf.noSaveCopyFix. */
    @WrapOperation(method = "write", at = @At(value = "INVOKE",
            target = "Lcom/simibubi/create/content/contraptions/MountedStorageManager;getFluids()Lcom/simibubi/create/api/contraption/storage/fluid/MountedFluidStorageWrapper;"))
    private MountedFluidStorageWrapper ctf$saveCreatesOwnFluids(MountedStorageManager manager,
                                                                Operation<MountedFluidStorageWrapper> original) {
        // With the property set, the counter is never raised, so getFluids answers through
        // PlotStorage during write as well.
        if (CTF_NO_SAVE_COPY_FIX) return original.call(manager);
        // The count goes up before the call and down in finally. An exception thrown inside write
        // therefore cannot leave this thread stuck answering with Create's tank.
        CTF_SAVING.set(CTF_SAVING.get() + 1);
        try {
            return original.call(manager);
        } finally {
            CTF_SAVING.set(CTF_SAVING.get() - 1);
        }
    }

    /** A plot tank wins: when PlotTanks says the fluid is to be skipped, Create's unmount does not write
     *  the mounted tank back into that slot. */
    @WrapOperation(method = "unmount", at = @At(value = "INVOKE",
            target = "Lcom/simibubi/create/api/contraption/storage/fluid/MountedFluidStorage;unmount(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/entity/BlockEntity;)V"))
    private void ctf$plotTankWins(MountedFluidStorage copy, Level level, BlockState state, BlockPos pos, BlockEntity be,
                                  Operation<Void> original) {
        // Create's unmount is not called for this storage, so the slot keeps what the plot tank
        // put there.
        if (PlotTanks.skippingFluid()) {
            // Counts every storage skipped this way on PlotTanks' shared counter.
            PlotTanks.skipped++;
            return;
        }
        original.call(copy, level, state, pos, be);
    }

    /**
     * Read once when the class loads; setting the property later has no effect.
     */
    @Unique
    private static final boolean CTF_NO_SAVE_COPY_FIX = Boolean.getBoolean("ctf.noSaveCopyFix");
}

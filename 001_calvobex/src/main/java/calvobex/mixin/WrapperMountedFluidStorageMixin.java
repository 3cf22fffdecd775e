/*
 * Hooks both drain overloads of Create's wrapper fluid storage at their return and passes the
 * wrapper, with the stack the drain actually returned, to FuelLedger.drained. Only executing
 * drains are reported; a simulated drain changes nothing in the ledger, so probing how much could
 * be drained charges nothing.
 */
package calvobex.mixin;

import calvobex.FuelLedger;

import com.simibubi.create.api.contraption.storage.fluid.MountedFluidStorage;
import com.simibubi.create.api.contraption.storage.fluid.WrapperMountedFluidStorage;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** What is really drained out of Create's copy of a tank is charged to the tank on the plot (FuelLedger). */
@Mixin(value = WrapperMountedFluidStorage.class, remap = false)
public abstract class WrapperMountedFluidStorageMixin {

    /**
     * The full descriptor selects the FluidStack overload, and RETURN runs after the wrapper has
     * drained, so the return value is what really left it, which may be less than asked or empty.
     */
    @Inject(method = "drain(Lnet/neoforged/neoforge/fluids/FluidStack;Lnet/neoforged/neoforge/fluids/capability/IFluidHandler$FluidAction;)Lnet/neoforged/neoforge/fluids/FluidStack;",
            at = @At("RETURN"))
    private void ctf$chargeDrainedStack(FluidStack resource, IFluidHandler.FluidAction action,
                                        CallbackInfoReturnable<FluidStack> cir) {
        // The cast through Object is needed because the mixin class is not a MountedFluidStorage
        // to the compiler; at runtime this is the wrapper instance.
        if (action.execute()) FuelLedger.drained((MountedFluidStorage) (Object) this, cir.getReturnValue());
    }

    /**
     * The int overload takes an amount rather than a fluid, but its result is charged the same
     * way.
     */
    @Inject(method = "drain(ILnet/neoforged/neoforge/fluids/capability/IFluidHandler$FluidAction;)Lnet/neoforged/neoforge/fluids/FluidStack;",
            at = @At("RETURN"))
    private void ctf$chargeDrainedAmount(int maxDrain, IFluidHandler.FluidAction action,
                                         CallbackInfoReturnable<FluidStack> cir) {
        if (action.execute()) FuelLedger.drained((MountedFluidStorage) (Object) this, cir.getReturnValue());
    }
}

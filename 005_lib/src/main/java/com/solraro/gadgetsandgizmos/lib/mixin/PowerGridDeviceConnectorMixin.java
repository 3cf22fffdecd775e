/*
 * Swaps the bridge behaviour of Power Grid's device connector for
 * PowerGridDeviceConnectorBehaviour. When that behaviour reports itself shared, it also takes over
 * circuit building and the goggle tooltip. makeBridge always returns the replacement. buildCircuit
 * and addToGoggleTooltip look up the ElectricBehaviour.TYPE behaviour on each call and step in
 * only when it is the replacement.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.power.powergrid.PowerGridDeviceConnectorBehaviour;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.patryk3211.powergrid.electricity.base.ElectricBehaviour;
import org.patryk3211.powergrid.electricity.base.IElectricEntity;
import org.patryk3211.powergrid.electricity.deviceconnector.BridgeElectricBehaviour;
import org.patryk3211.powergrid.electricity.deviceconnector.DeviceConnectorBlockEntity;
import org.patryk3211.powergrid.electricity.sim.ElectricWire;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DeviceConnectorBlockEntity.class, remap = false)
public abstract class PowerGridDeviceConnectorMixin {
    /**
     * The supplier below reads this field each time it is called, so the behaviour always sees the
     * connector's current wire, not the value present when the bridge was made.
     */
    @Shadow protected ElectricWire converterWire;

    @Inject(method = "makeBridge", at = @At("HEAD"), cancellable = true)
    private void gadgetsngizmos$makeBridge(CallbackInfoReturnable<BridgeElectricBehaviour> cir) {
        // Setting a return value at the head means the original makeBridge body never runs.
        cir.setReturnValue(new PowerGridDeviceConnectorBehaviour((DeviceConnectorBlockEntity) (Object) this, () -> converterWire));
    }

    @Inject(method = "buildCircuit", at = @At("HEAD"), cancellable = true)
    private void gadgetsngizmos$sharedCircuit(IElectricEntity.CircuitBuilder builder, CallbackInfo ci) {
        DeviceConnectorBlockEntity blockEntity = (DeviceConnectorBlockEntity) (Object) this;
        // If the behaviour is of another type or is not shared, the original buildCircuit runs. If
        // it is shared, only the behaviour's circuit is built and the original is cancelled.
        if (blockEntity.getBehaviour(ElectricBehaviour.TYPE) instanceof PowerGridDeviceConnectorBehaviour behaviour && behaviour.shared()) {
            behaviour.buildCircuit(builder);
            ci.cancel();
        }
    }

    @Inject(method = "addToGoggleTooltip", at = @At("HEAD"), cancellable = true)
    private void gadgetsngizmos$sharedTooltip(List<Component> tooltip, boolean sneaking, CallbackInfoReturnable<Boolean> cir) {
        DeviceConnectorBlockEntity blockEntity = (DeviceConnectorBlockEntity) (Object) this;
        // When addGoggleTooltip returns true, the method reports a tooltip and the original is
        // skipped. When it returns false, the original method runs as usual.
        if (blockEntity.getBehaviour(ElectricBehaviour.TYPE) instanceof PowerGridDeviceConnectorBehaviour behaviour && behaviour.addGoggleTooltip(tooltip))
            cir.setReturnValue(true);
    }
}

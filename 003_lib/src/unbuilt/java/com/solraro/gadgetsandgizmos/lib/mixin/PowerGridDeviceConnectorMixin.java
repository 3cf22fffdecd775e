/*
 * Replaces DeviceConnectorBlockEntity's bridge behaviour with PowerGridDeviceConnectorBehaviour
 * and lets that behaviour build the circuit when it reports itself shared. makeBridge always
 * returns the new behaviour, which reads converterWire through a supplier. buildCircuit then
 * defers to that bridge or falls back to the original method.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.power.powergrid.PowerGridDeviceConnectorBehaviour;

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
    @Shadow
    protected ElectricWire converterWire;

    @Inject(method = "makeBridge", at = @At("HEAD"), cancellable = true)
    private void gadgetsngizmos$makeBridge(CallbackInfoReturnable<BridgeElectricBehaviour> cir) {
        // The lambda reads converterWire each time it is called, so later reassignments of the
        // field are seen.
        cir.setReturnValue(new PowerGridDeviceConnectorBehaviour((DeviceConnectorBlockEntity) (Object) this, () -> converterWire));
    }

    @Inject(method = "buildCircuit", at = @At("HEAD"), cancellable = true)
    private void gadgetsngizmos$sharedCircuit(IElectricEntity.CircuitBuilder builder, CallbackInfo ci) {
        DeviceConnectorBlockEntity target = (DeviceConnectorBlockEntity) (Object) this;
        var behaviour = target.getBehaviour(ElectricBehaviour.TYPE);
        // If the behaviour is not this bridge, or it is not shared, the original buildCircuit
        // runs.
        if (behaviour instanceof PowerGridDeviceConnectorBehaviour bridge && bridge.shared()) {
            bridge.buildCircuit(builder);
            ci.cancel();
        }
    }
}

/*
 * Opens the private tank inventory, fluid capability and two internal methods of Create's
 * FluidTankBlockEntity, so its storage can be read, replaced and refreshed from outside.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = FluidTankBlockEntity.class, remap = false)
public interface CreateFluidTankAccess {
    @Accessor("tankInventory")
    FluidTank gadgetsngizmos$tankInventory();

    @Accessor("tankInventory")
    void gadgetsngizmos$setTankInventory(FluidTank tank);

    @Accessor("fluidCapability")
    IFluidHandler gadgetsngizmos$fluidCapability();

    @Accessor("fluidCapability")
    void gadgetsngizmos$setFluidCapability(IFluidHandler handler);

    /**
     * These invokers run the block entity's own private logic, so replacement code can reuse its
     * usual follow-up steps rather than copying them.
     */
    @Invoker("refreshCapability")
    void gadgetsngizmos$refreshCapability();

    @Invoker("onFluidStackChanged")
    void gadgetsngizmos$onFluidStackChanged(FluidStack stack);
}

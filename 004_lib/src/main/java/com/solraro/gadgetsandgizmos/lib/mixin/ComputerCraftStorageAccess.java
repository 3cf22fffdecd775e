/*
 * Generated getter for the computer field of ComputerCraft's ServerComputer, giving access to the
 * core Computer it holds.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import dan200.computercraft.core.computer.Computer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "dan200.computercraft.shared.computer.core.ServerComputer", remap = false)
public interface ComputerCraftStorageAccess {
	@Accessor("computer")
	Computer gadgetsngizmos$computer();
}

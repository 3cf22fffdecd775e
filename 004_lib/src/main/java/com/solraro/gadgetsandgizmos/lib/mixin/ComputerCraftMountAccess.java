/*
 * Generated getters for the mount and location fields of ComputerCraft's MountWrapper, returning
 * the wrapped Mount and its location string.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import dan200.computercraft.api.filesystem.Mount;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "dan200.computercraft.core.filesystem.MountWrapper", remap = false)
public interface ComputerCraftMountAccess {
	@Accessor("mount")
	Mount gadgetsngizmos$mount();

	@Accessor("location")
	String gadgetsngizmos$location();
}

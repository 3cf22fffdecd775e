/*
 * Generated getter exposing the root Path field of ComputerCraft's FileMount to code that casts a
 * mount to this interface.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import java.nio.file.Path;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "dan200.computercraft.core.filesystem.FileMount", remap = false)
public interface ComputerCraftFileMountAccess {
	@Accessor("root")
	Path gadgetsngizmos$root();
}

/*
 * Generated getter for the mounts map of ComputerCraft's FileSystem, keyed by String with a
 * wildcard value type.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "dan200.computercraft.core.filesystem.FileSystem", remap = false)
public interface ComputerCraftFileSystemAccess {
	@Accessor("mounts")
	Map<String, ?> gadgetsngizmos$mounts();
}

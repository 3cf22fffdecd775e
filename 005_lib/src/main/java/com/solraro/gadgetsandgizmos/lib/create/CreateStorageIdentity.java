/*
 * Registers, under the key gadgetsngizmos:create, a resolver that identifies any Create multiblock
 * member by its controller position. It returns null for entities that are not Create multiblocks.
 */
package com.solraro.gadgetsandgizmos.lib.create;

import com.solraro.gadgetsandgizmos.lib.inventory.ContainerStorageIdentity;
import com.simibubi.create.foundation.blockEntity.IMultiBlockEntityContainer;

import net.minecraft.resources.ResourceLocation;

/** Registers Create multiblocks so that each member is identified by its controller position. */
public final class CreateStorageIdentity {
    private CreateStorageIdentity() {}

    public static void register() {
        ContainerStorageIdentity.register(
                ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "create"),
                entity -> entity instanceof IMultiBlockEntityContainer multiBlock
                        ? multiBlock.getController()
                        : null);
    }
}

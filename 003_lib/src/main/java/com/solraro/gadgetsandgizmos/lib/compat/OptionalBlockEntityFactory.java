/*
 * Builds a block entity supplier that creates a class named by string through its (BlockPos,
 * BlockState) constructor when a given mod is loaded, and otherwise calls a fallback supplier.
 */
package com.solraro.gadgetsandgizmos.lib.compat;

import java.lang.reflect.Constructor;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;

public final class OptionalBlockEntityFactory {
    private OptionalBlockEntityFactory() {
    }

    /**
     * The class is found through the base type's class loader and must be a subtype of base; it is
     * only looked up after the mod check passes.
     */
    public static <T extends BlockEntity> BlockEntityType.BlockEntitySupplier<T> optional(
            String modId,
            String implementation,
            Class<T> base,
            BlockEntityType.BlockEntitySupplier<T> fallback) {
        return new BlockEntityType.BlockEntitySupplier<>() {
            private Constructor<? extends T> constructor;

            @Override
            public T create(BlockPos pos, BlockState state) {
                if (!ModList.get().isLoaded(modId)) {
                    return fallback.create(pos, state);
                }
                try {
                    // The constructor is looked up on the first create call made while the mod is
                    // loaded, then reused by this supplier.
                    if (constructor == null) {
                        constructor = Class.forName(implementation, true, base.getClassLoader())
                                .asSubclass(base)
                                .getConstructor(BlockPos.class, BlockState.class);
                    }
                    return constructor.newInstance(pos, state);
                } catch (ReflectiveOperationException err) {
                    // A missing class, a missing public constructor or a constructor that throws
                    // becomes an unchecked exception naming the class.
                    throw new IllegalStateException("Cannot create optional block entity " + implementation, err);
                }
            }
        };
    }
}

package com.solraro.gadgetsandgizmos.lib.physics;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;

import net.minecraft.world.level.block.Rotation;

import org.jetbrains.annotations.Nullable;

/**
 * Lets the library choose how a sub-level's blocks are turned when it is disassembled back into
 * the world: a caller sets the rotation for the disassembly it is about to run, and every
 * transform built during that disassembly on the same thread gets that rotation.
 */
public final class SubLevelAssemblyApi {
    private static final ThreadLocal<Rotation> DISASSEMBLY_ROTATION = new ThreadLocal<>();

    private SubLevelAssemblyApi() {
    }

    /** Runs the disassembly with the rotation applied to its transforms, then clears it. */
    public static void disassembleWith(Rotation rotation, Runnable disassembly) {
        Rotation previous = DISASSEMBLY_ROTATION.get();
        DISASSEMBLY_ROTATION.set(rotation);
        try {
            disassembly.run();
        } finally {
            if (previous == null) DISASSEMBLY_ROTATION.remove();
            else DISASSEMBLY_ROTATION.set(previous);
        }
    }

    /** The transform to use in place of the one just built: re-turned when a rotation is set. */
    public static SubLevelAssemblyHelper.AssemblyTransform disassemblyTransform(
            @Nullable SubLevelAssemblyHelper.AssemblyTransform transform) {
        Rotation rotation = DISASSEMBLY_ROTATION.get();
        if (transform == null || rotation == null || rotation == transform.getRotation()) return transform;
        return new SubLevelAssemblyHelper.AssemblyTransform(transform.from(), transform.to(), transform.yOffset(),
                rotation, transform.getLevel());
    }
}

package com.solraro.gadgetsandgizmos.lib.physics;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/** The space a Sable sub-level's blocks take up in the world. */
public final class SableAssemblyHullApi {
    private SableAssemblyHullApi() {
    }

    /**
     * Samples an assembly rooted at the body: the world box of each listed member, in list order,
     * leaving out members that hold no blocks or are gone.
     */
    public static Sample sample(@Nullable SubLevel root, java.util.List<SubLevel> members) {
        java.util.List<AABB> bounds = new java.util.ArrayList<>();
        for (SubLevel member : members) {
            AABB box = worldBounds(member);
            if (box != null) bounds.add(box);
        }
        return new Sample(java.util.List.copyOf(bounds));
    }

    /** An assembly's sampled world boxes, one per member that has any. */
    public record Sample(java.util.List<AABB> worldBounds) {}

    /** The world box around the body's blocks as its pose places them, or null when it holds none or is gone. */
    public static @Nullable AABB worldBounds(@Nullable SubLevel body) {
        if (body == null || body.isRemoved() || body.getPlot().getBoundingBox() == null) return null;
        BoundingBox3d box = body.boundingBox();
        return new AABB(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ());
    }
}

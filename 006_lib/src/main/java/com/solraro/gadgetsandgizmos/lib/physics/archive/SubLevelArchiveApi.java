package com.solraro.gadgetsandgizmos.lib.physics.archive;

import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.phys.Vec3;

/** Where archived sub-levels are. */
public final class SubLevelArchiveApi {
    private SubLevelArchiveApi() {
    }

    /** The body's position in the world, from its logical pose. */
    public static Vec3 position(SubLevel body) {
        var position = body.logicalPose().position();
        return new Vec3(position.x(), position.y(), position.z());
    }
}

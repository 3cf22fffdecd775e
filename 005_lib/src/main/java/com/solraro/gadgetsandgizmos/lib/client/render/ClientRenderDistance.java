/*
 * Answers how far a block entity is from the client camera and whether it is close enough to
 * render. Both public entry points first reject a null, removed or level-less owner, or a client
 * with no level. They then hand the whole question to SableClientRenderDistance whenever the
 * "sable" mod is loaded. Otherwise they measure from the main camera to the block centre, and only
 * when the owner is in the client's current level.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

public final class ClientRenderDistance {
    private ClientRenderDistance() {
    }

    public static double distanceSquared(BlockEntity owner)
    {
        final Minecraft minecraft = Minecraft.getInstance();
        // Unusable owners report infinite distance, so any comparison against a finite limit
        // fails.
        if (owner == null || owner.isRemoved() || minecraft.level == null || owner.getLevel() == null)
            return Double.POSITIVE_INFINITY;
        if (ModList.get().isLoaded("sable"))
            return SableClientRenderDistance.distanceSquared(owner);
        if (owner.getLevel() != minecraft.level)
            return Double.POSITIVE_INFINITY;
        return minecraft.gameRenderer.getMainCamera().getPosition()
                .distanceToSqr(owner.getBlockPos().getCenter());
    }

    public static boolean within(BlockEntity owner, double maximumDistance)
    {
        final Minecraft minecraft = Minecraft.getInstance();
        if (owner == null || owner.isRemoved() || minecraft.level == null || owner.getLevel() == null)
            return false;
        if (ModList.get().isLoaded("sable"))
            return SableClientRenderDistance.within(owner, maximumDistance);
        if (owner.getLevel() != minecraft.level)
            return false;
        // The chunk setting is floored at 2 and turned into blocks. A setting of 12 gives 192, and
        // the smaller of that and maximumDistance becomes the limit.
        final double renderDistance = Math.max(2, minecraft.options.getEffectiveRenderDistance()) * 16.0d;
        return within(minecraft.gameRenderer.getMainCamera().getPosition(),
                owner.getBlockPos().getCenter(), Math.min(renderDistance, maximumDistance), false);
    }

    public static boolean within(Vec3 camera, Vec3 target, double distance, boolean spherical)
    {
        // A NaN, infinite or negative limit always fails.
        if (camera == null || target == null || !Double.isFinite(distance) || distance < 0.0d)
            return false;
        final double dx = Math.abs(target.x - camera.x);
        final double dy = Math.abs(target.y - camera.y);
        final double dz = Math.abs(target.z - camera.z);
        // The non-spherical test ignores height and checks a horizontal square. A camera at
        // (0,64,0) and a target at (10,200,-5) pass with distance 10 because max(10,5) is 10.
        return spherical ? dx * dx + dy * dy + dz * dz <= distance * distance
                : Math.max(dx, dz) <= distance;
    }
}

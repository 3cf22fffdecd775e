/*
 * Changes how Sable reads a bounding box from a network buffer, so that the six values read are
 * stored with setUnchecked instead of set.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.util.SableBufferUtils;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = SableBufferUtils.class, remap = false)
public abstract class SableBoundsPacketMixin {
    @Redirect(
            method = "read(Lio/netty/buffer/ByteBuf;Ldev/ryanhcode/sable/companion/math/BoundingBox3i;)Ldev/ryanhcode/sable/companion/math/BoundingBox3i;",
            at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/companion/math/BoundingBox3i;set(IIIIII)Ldev/ryanhcode/sable/companion/math/BoundingBox3i;")
    )
    private static BoundingBox3i gadgetsngizmos$readEmptyBounds(
            BoundingBox3i bounds,
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ
    ) {
        // The same six coordinates reach setUnchecked unchanged and in the same order. Only the
        // setter differs, and its result replaces the value the redirected set call produced.
        return bounds.setUnchecked(minX, minY, minZ, maxX, maxY, maxZ);
    }
}

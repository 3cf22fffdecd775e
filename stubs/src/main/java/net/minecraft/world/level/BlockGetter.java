// Stand-in for Minecraft: read access to blocks and block entities, written from this project's calls; not the real API.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockGetter {
    /**
     * Walks the block cells a segment passes through, from start to end; the first non-null result
     * of visit is returned, else onMiss's.
     */
    static <T, C> T traverseBlocks(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, C context,
            java.util.function.BiFunction<C, net.minecraft.core.BlockPos, T> visit, java.util.function.Function<C, T> onMiss) {
        if (from.equals(to)) {
            return onMiss.apply(context);
        }
        double x0 = net.minecraft.util.Mth.lerp(-1.0E-7, to.x, from.x);
        double y0 = net.minecraft.util.Mth.lerp(-1.0E-7, to.y, from.y);
        double z0 = net.minecraft.util.Mth.lerp(-1.0E-7, to.z, from.z);
        double x1 = net.minecraft.util.Mth.lerp(-1.0E-7, from.x, to.x);
        double y1 = net.minecraft.util.Mth.lerp(-1.0E-7, from.y, to.y);
        double z1 = net.minecraft.util.Mth.lerp(-1.0E-7, from.z, to.z);
        int x = (int) Math.floor(x1);
        int y = (int) Math.floor(y1);
        int z = (int) Math.floor(z1);
        net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos(x, y, z);
        T first = visit.apply(context, pos);
        if (first != null) {
            return first;
        }
        double dx = x0 - x1, dy = y0 - y1, dz = z0 - z1;
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx;
        double tdy = sy == 0 ? Double.MAX_VALUE : sy / dy;
        double tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = tdx * (sx > 0 ? 1.0 - (x1 - Math.floor(x1)) : x1 - Math.floor(x1));
        double ty = tdy * (sy > 0 ? 1.0 - (y1 - Math.floor(y1)) : y1 - Math.floor(y1));
        double tz = tdz * (sz > 0 ? 1.0 - (z1 - Math.floor(z1)) : z1 - Math.floor(z1));
        while (tx <= 1.0 || ty <= 1.0 || tz <= 1.0) {
            if (tx < ty) {
                if (tx < tz) {
                    x += sx;
                    tx += tdx;
                } else {
                    z += sz;
                    tz += tdz;
                }
            } else if (ty < tz) {
                y += sy;
                ty += tdy;
            } else {
                z += sz;
                tz += tdz;
            }
            T found = visit.apply(context, pos.set(x, y, z));
            if (found != null) {
                return found;
            }
        }
        return onMiss.apply(context);
    }

    BlockState getBlockState(BlockPos pos);

    BlockEntity getBlockEntity(BlockPos pos);

    /** The fluid at a position: that of its block state. */
    default net.minecraft.world.level.material.FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** The number of block rows (the overworld's 384 unless the getter says otherwise). */
    default int getHeight() {
        return 384;
    }

    default int getMinBuildHeight() {
        return -64;
    }
}

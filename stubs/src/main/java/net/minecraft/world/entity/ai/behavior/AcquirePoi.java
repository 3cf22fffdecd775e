// Stand-in for Minecraft: a villager's behaviour of claiming a point of interest, written from this project's calls; not the real API.
package net.minecraft.world.entity.ai.behavior;

import com.mojang.datafixers.util.Pair;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.pathfinder.Path;

public final class AcquirePoi {
    private AcquirePoi() {
    }

    /** Plain: a straight path to the closest of the points, which always reaches. */
    public static Path findPathToPois(Mob mob, Set<Pair<Holder<PoiType>, BlockPos>> pois) {
        BlockPos best = null;
        for (Pair<Holder<PoiType>, BlockPos> p : pois) {
            if (best == null || p.getSecond().distSqr(mob.blockPosition()) < best.distSqr(mob.blockPosition())) {
                best = p.getSecond();
            }
        }
        return best == null ? null : new Path(best, true);
    }
}

package calvobex;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Maps a block position on a sub-level's plot to where it appears in the world, on the carriage that carries it.
 */
public final class SubLevelPositions {

    /** {@code -Dctf.noRealPositions} turns the translation off. */
    private static final boolean OFF = Boolean.getBoolean("ctf.noRealPositions");

    /** Further than this from every plot origin on any axis, and the position is assumed not to be on a plot. */
    private static final int PLOT_REACH = 1_024;

    /**
     * Plain counters, bumped on every range query. translated counts only the queries answered
     * here.
     */
    public static int asked = 0;
    public static int translated = 0;

    private SubLevelPositions() {}

    /** Where the world sees the block at {@code pos}; {@code pos} unchanged if it is on no loaded carriage's plot. */
    public static BlockPos asSeenInTheWorld(BlockPos pos) {
        if (OFF || pos == null) return pos;
        return lookUp(pos);
    }

    private static BlockPos lookUp(BlockPos pos) {
        for (SubLevelLinks.Link link : SubLevelLinks.links()) {
            BlockPos local = pos.subtract(link.plotOrigin);
            // A plot is in reach only within 1024 blocks of its origin on every axis. A position
            // 1025 away on x skips that link.
            if (Math.abs(local.getX()) > PLOT_REACH
                    || Math.abs(local.getY()) > PLOT_REACH
                    || Math.abs(local.getZ()) > PLOT_REACH) continue;

            // The first plot in reach decides; without a live carriage the position stays as it is.
            AbstractContraptionEntity entity = link.entityRef.get();
            if (entity == null || entity.isRemoved()) return pos;

            // Uses the block centre so rotation does not round into a neighbouring block; 1.0f
            // takes the carriage's position at the full tick.
            Vec3 onTheCarriage = entity.toGlobalVector(Vec3.atCenterOf(local), 1.0f);
            return BlockPos.containing(onTheCarriage);
        }
        return pos;
    }

    /**
     * Is {@code block}, as seen in the world, within {@code range} of {@code from}? {@code null} means the block is
     * not on a plot, so the caller keeps its own answer.
     */
    public static Boolean withinRange(Vec3 from, BlockPos block, double range) {
        ++asked;
        BlockPos real = asSeenInTheWorld(block);
        // An unchanged position is taken to mean "not on a plot or no live carriage", and null
        // hands the decision back to the caller. A translation that lands on the same block reads
        // the same way.
        if (real.equals(block)) return null;
        ++translated;
        // Compares squared distances. Range 8 tests against 64.
        return Vec3.atCenterOf(real).distanceToSqr(from) <= range * range;
    }

    /**
     * Are {@code a} and {@code b}, as seen in the world, within {@code range} of each other? {@code null} means
     * neither is on a plot, so the caller keeps its own answer.
     */
    public static Boolean withinRange(BlockPos a, BlockPos b, double range) {
        ++asked;
        BlockPos realA = asSeenInTheWorld(a);
        BlockPos realB = asSeenInTheWorld(b);
        // If either position was translated, both translated positions are compared.
        if (realA.equals(a) && realB.equals(b)) return null;
        ++translated;
        // closerThan is a strict less-than on squared distance, unlike the <= above. At range 8,
        // 64 passes there but not here.
        return realA.closerThan(realB, range);
    }
}

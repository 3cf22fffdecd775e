package calvobex;

/**
 * Arithmetic for the gap between a carriage's rail position and where it is drawn: the signed gap in blocks, the
 * same gap in ticks, and whether a tick figure can be trusted.
 */
public final class RailGapMaths {

    private RailGapMaths() {}

    /**
     * The gap in blocks, less the resting gap once calibrated, multiplied by {@code sense} to fix its sign.
     */
    public static double signedBlocks(double alongBlocks, double atRest, boolean calibrated, double sense) {
        // Example: 1.5 along, 0.25 at rest, calibrated, sense -1 gives -1.25.
        return sense * (alongBlocks - (calibrated ? atRest : 0.0));
    }

    /** The gap in ticks, given how far the train moves per tick. */
    public static double lagTicks(double signedBlocks, double alongSpeedBps) {
        // A zero speed gives an infinite or NaN result, so check tickFigureAdmissible first.
        return signedBlocks / alongSpeedBps;
    }

    /** Whether the step is large enough for {@link #lagTicks} to be meaningful. */
    public static boolean tickFigureAdmissible(double alongSpeedBps, double floorBps) {
        // A NaN speed compares false and is not admissible.
        return alongSpeedBps >= floorBps;
    }
}

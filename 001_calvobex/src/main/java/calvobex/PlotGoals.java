package calvobex;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * REQUIREMENT: a mob's AI must search in the frame of the train it is riding.
 *
 * <p>For an entity tracked by one of our trains' sub-levels, its position is translated into that
 * plot's coordinates, so AI layers that compare it with plot positions compare like with like.
 * Anywhere else the original value is handed back unchanged.
 */
public final class PlotGoals {

    /*
     * -Dctf.noPlotGoals, -Dctf.noPlotSensor, -Dctf.noPlotFarming and -Dctf.noPlotPanic switch
     * the translation off for one layer each.
     */
    private static final boolean NO_GOALS   = Boolean.getBoolean("ctf.noPlotGoals");
    private static final boolean NO_SENSOR  = Boolean.getBoolean("ctf.noPlotSensor");
    private static final boolean NO_FARMING = Boolean.getBoolean("ctf.noPlotFarming");
    private static final boolean NO_PANIC   = Boolean.getBoolean("ctf.noPlotPanic");

    /** The four layers, so each can be switched off on its own. */
    public enum Layer {
        GOAL, SENSOR, FARMING, PANIC;

        /**
         * The switch covers every constant, so adding a layer without a flag fails to compile.
         */
        boolean off() {
            return switch (this) {
                case GOAL -> NO_GOALS;
                case SENSOR -> NO_SENSOR;
                case FARMING -> NO_FARMING;
                case PANIC -> NO_PANIC;
            };
        }
    }

    /** Observability: how often a translation was asked for, and how often one was made. */
    public static int asked = 0;
    public static int translated = 0;

    private PlotGoals() { }

    public static void clear() {
        asked = 0;
        translated = 0;
    }

    /**
     * The sub-level the subject is riding, if it is one of our trains and the layer is on;
     * otherwise null. Only answered on the server thread.
     */
    private static SubLevel riding(final Entity subject, final Layer layer) {
        // Every request is counted, including ones for a null subject or a layer that is switched
        // off.
        asked++;
        if (subject == null || layer.off()) return null;
        // Client-side entities are never translated.
        if (!(subject.level() instanceof final ServerLevel level)) return null;

        final SubLevel sub = Sable.HELPER.getTrackingSubLevel(subject);
        if (sub == null) return null;

        // The thread check comes after the cheaper null checks. It is only reached for entities
        // that some sub-level tracks.
        if (!ServerThread.here(level, "working out which frame a mob's AI should search in")) return null;
        if (!SubLevelLinks.isOursEvenIfOrphaned(level, sub.getUniqueId())) return null;

        return sub;
    }

    /**
     * The subject's position in the frame of the train it rides, or {@code original}.
     */
    public static Vec3 position(final Entity subject, final Vec3 original, final Layer layer) {
        final SubLevel sub = riding(subject, layer);
        if (sub == null) return original;

        translated++;
        // The translation always starts from subject.position(), so original is only returned,
        // never translated.
        return sub.logicalPose().transformPositionInverse(subject.position());
    }

    public static BlockPos blockPosition(final Entity subject, final BlockPos original, final Layer layer) {
        final SubLevel sub = riding(subject, layer);
        if (sub == null) return original;

        translated++;
        // BlockPos.containing floors each axis. For example, a plot x of -0.5 becomes -1, not 0.
        return BlockPos.containing(sub.logicalPose().transformPositionInverse(subject.position()));
    }

    /** 0 x, 1 y, else z. */
    public static double coordinate(final Entity subject, final double original, final Layer layer, final int axis) {
        final SubLevel sub = riding(subject, layer);
        if (sub == null) return original;

        translated++;
        final Vec3 plot = sub.logicalPose().transformPositionInverse(subject.position());
        // Any axis other than 0 or 1, including negative ones, gives z.
        return switch (axis) {
            case 0 -> plot.x;
            case 1 -> plot.y;
            default -> plot.z;
        };
    }
}

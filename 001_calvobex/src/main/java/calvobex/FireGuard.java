package calvobex;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Puts out a fire on the plot of a sub-level this mod owns.
 *
 * Turned off by fireGuard = false in this mod's config, or by
 * -Dctf.noFireGuard=true.
 */
public final class FireGuard {

    private FireGuard() {}

    /** Set at startup by -Dctf.noFireGuard=true. */
    private static final boolean FORCED_OFF = Boolean.getBoolean("ctf.noFireGuard");

    public static boolean off() {
        if (FORCED_OFF) return true;
        // A config value of true means the guard is on, so the value is negated.
        try { return !TrainConfig.FIRE_GUARD.get(); }
        catch (IllegalStateException | NullPointerException e) {
            return false; // config not loaded yet: the guard stays on
        }
    }

    /** Fires reported so far; the log goes quiet after 20. */
    private static int told = 0;

    /**
     * Puts the fire out if it is on a carriage.
     *
     * @return what was put out, for the log, or null when it was left alone
     */
    public static String putOut(ServerLevel level, BlockPos pos) {
        if (off()) return null;
        SubLevel containing;
        try {
            containing = Sable.HELPER.getContaining(level, pos);
        } catch (RuntimeException | LinkageError e) {
            // A failed lookup leaves the fire alone rather than removing a block it cannot place.
            return null; // cannot tell where it is: leave it
        }
        // A fire outside any sub-level, or on one already removed, is left alone.
        if (containing == null || containing.isRemoved()) return null;
        // Only a sub-level of this mod's, even one whose link is gone.
        if (!SubLevelLinks.isOursEvenIfOrphaned(level, containing.getUniqueId())) return null;
        level.removeBlock(pos, false);
        String what = "put a fire out at " + pos.toShortString() + " on a buildable carriage's plot";
        // Fires 0 to 19 each log a line. The 21st fire logs a summary naming 20. Later fires are
        // still put out, but quietly.
        if (told < 20) {
            TrainFunctionality.LOG.info("[CTF] {} - it lit and burned, but it will not spread or eat the"
                    + " build. To keep an eternal decorative fire instead, set fireGuard = false in"
                    + " this mod's config (or -Dctf.noFireGuard=true).", what);
        } else if (told == 20) {
            TrainFunctionality.LOG.info("[CTF] that is {} fire(s) put out on buildable carriages this"
                    + " session, so this guard will stop saying so. It is still putting them out. Something is"
                    + " relighting - a lava source or a dispenser built into a deck would do it. To let"
                    + " it burn, set fireGuard = false in this mod's config (or -Dctf.noFireGuard=true).",
                    told);
        }
        // The count rises even when nothing is logged.
        told++;
        return what;
    }
}

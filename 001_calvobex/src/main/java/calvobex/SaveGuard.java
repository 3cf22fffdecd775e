package calvobex;

import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.trains.entity.CarriageContraption;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Saves the world a moment after a train is built or taken apart, so a crash before the next autosave cannot undo
 * it.
 */
public final class SaveGuard {

	/** Wait a couple of ticks after the request rather than save onto the middle of the change. */
	static final int DELAY_TICKS = 2;

	/**
	 * Minimum spacing between saves, so several changes in quick succession do not each cost a save.
	 */
	static final int MIN_GAP_TICKS = 40;

	/** The property shuts the save guard off. */
	private static final boolean DISABLED_BY_PROPERTY = Boolean.getBoolean("ctf.noSaveGuard");

	/** Skip the {@code markTracksDirty} call before saving. */
	private static final boolean NO_MARK_DIRTY = Boolean.getBoolean("ctf.noMarkDirty");

	/**
	 * A test override wins over both the property and the config.
	 */
	private static TrainConfig.SaveMode override = null;

	/**
	 * A negative dueAt means no save is pending. Otherwise it holds the server tick count at which
	 * the save falls due.
	 */
	private static long dueAt = -1L;
	private static long requestedAt = 0L;
	private static long earliest = 0L;
	private static String reason = "";

	/** Counters for the tests: saving is otherwise invisible. */
	public static int saves = 0;
	public static long lastSaveNanos = 0L;
	public static String lastReason = "";
	public static boolean lastSaveFlushed = false;
	public static int requests = 0;

	private SaveGuard() {
	}

	public static void overrideForTest(TrainConfig.SaveMode mode) {
		override = mode;
		dueAt = -1L;
		earliest = 0L;
	}

	static TrainConfig.SaveMode mode() {
		if (override != null)
			return override;
		if (DISABLED_BY_PROPERTY)
			return TrainConfig.SaveMode.OFF;
		// A config that has not loaded yet means no saving, rather than an exception.
		try {
			return TrainConfig.SAVE.get();
		} catch (IllegalStateException notLoaded) {
			return TrainConfig.SaveMode.OFF;
		}
	}

	/** A contraption was just assembled. Only a train under the chosen handling asks for a save. */
	public static void assembled(Level level, Contraption contraption) {
		// Only a carriage contraption on a server level can ask for a save. Any other contraption
		// is ignored here.
		if (level instanceof ServerLevel server && contraption instanceof CarriageContraption
			&& handled(contraption))
			request(server.getServer(), "a train was assembled");
	}

	/** A train was taken apart. */
	public static void disassembled(ServerLevel level) {
		request(level.getServer(), "a train was taken apart");
	}

	/** Whether this train is under the handling the player chose. The answer is re-read every time. */
	static boolean handled(Contraption contraption) {
		try {
			return switch (TrainConfig.HANDLING.get()) {
				case ALWAYS -> true;
				case WITH_STICKER -> contraption.getBlocks()
					.values()
					.stream()
					.anyMatch(StickerContent::marksTrain);
				case NEVER -> false;
			};
		} catch (IllegalStateException notLoaded) {
			return false; // No config, no handling.
		}
	}

	/** Schedules a save; requests made before it is due are folded into it. */
	static void request(MinecraftServer server, String why) {
		if (server == null || mode() == TrainConfig.SaveMode.OFF)
			return;

		requests++;
		// Only the first request of a batch sets the due tick. For example, a request at tick 100
		// with the last save at tick 90 (earliest 130) is due at 130. With no recent save it is
		// due at 102.
		if (dueAt < 0) {
			requestedAt = server.getTickCount();
			// Never sooner than DELAY_TICKS after asking, and never sooner than the minimum gap after the last.
			dueAt = Math.max(requestedAt + DELAY_TICKS, earliest);
			reason = why;
		} else {
			// Several changes in one breath cost one save; name them all, so the operator can see what it covered.
			if (!reason.contains(why))
				reason = reason + " and " + why;
		}
	}

	private static boolean warnedAboutFlush = false;

	public static void tick(MinecraftServer server) {
		if (dueAt < 0 || server.getTickCount() < dueAt)
			return;

		TrainConfig.SaveMode mode = mode();
		String why = reason;
		// The pending state is cleared before saving, so a request made from now on starts a new
		// batch. The failure path below sets it again.
		dueAt = -1L;
		reason = "";
		// A save that falls due while the mode is OFF or the server is stopping is dropped, not
		// kept.
		if (mode == TrainConfig.SaveMode.OFF || !server.isRunning())
			return;

		// flush is never set true, so FLUSH saves exactly as QUICK does. The note about it is
		// logged once per run.
		boolean flush = false;
		if (mode == TrainConfig.SaveMode.FLUSH && !warnedAboutFlush) {
			warnedAboutFlush = true;
			TrainFunctionality.LOG.info(
				"[CTF] save guard: saveWhenTrainsChange = FLUSH no longer waits for the disk"
					+ " (it could freeze the game in some mod packs); it saves like QUICK");
		}

		long start = System.nanoTime();
		boolean saved;
		try {
			// Mark Create's track data dirty so the save writes it too.
			if (!NO_MARK_DIRTY)
				Create.RAILWAYS.markTracksDirty();
			saved = server.saveEverything(true, flush, false);
		} catch (RuntimeException saving) {
			// Never drop the save: it is what closes the window where a crash loses a train. Retry
			// soon, and keep the reason so the eventual save still names why.
			dueAt = server.getTickCount() + DELAY_TICKS;
			reason = why;
			TrainFunctionality.LOG.error(
				"[CTF] save guard: saving after \"{}\" failed; asking again in {} tick(s) rather than"
					+ " dropping it, because this save is what closes the window where a crash loses a"
					+ " train.", why, DELAY_TICKS, saving);
			return;
		}
		long nanos = System.nanoTime() - start;

		saves++;
		lastSaveNanos = nanos;
		lastReason = why;
		lastSaveFlushed = flush;
		// Later requests are held until MIN_GAP_TICKS after this tick.
		earliest = server.getTickCount() + MIN_GAP_TICKS;

		long ms = nanos / 1_000_000L;
		TrainFunctionality.LOG.info(
			"[CTF] save guard: saved the world {} tick(s) after {} ({} ms, handed to the disk thread{})",
			server.getTickCount() - requestedAt, why, ms, saved ? "" : ", nothing to save");

		if (ms > 1500)
			TrainFunctionality.LOG.warn(
				"[CTF] save guard: that took {} ms of the server's time; saveWhenTrainsChange = OFF"
					+ " leaves saving to Minecraft", ms);
	}
}

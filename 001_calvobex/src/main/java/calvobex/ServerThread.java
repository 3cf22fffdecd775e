package calvobex;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/**
 * Which thread the questions are being asked on.
 *
 * <p>With Create: Threaded Trains, Create's train tick runs off the server thread, and reading a block from there
 * would freeze the game. Everything that reads live world state asks here first and refuses to answer from
 * another thread.
 */
public final class ServerThread {

	/** Sites already warned about, so each is logged once. */
	private static final Set<String> TOLD = ConcurrentHashMap.newKeySet();

	/** Questions declined since the last {@link #clear}. */
	public static int skipped = 0;

	/** Makes {@link #here} answer as if asked off the server thread, for the self-test. */
	public static volatile boolean pretendOffThread = false;

	private ServerThread() {
	}

	/**
	 * Whether the caller is allowed to read the world. A client level, or a level with no server, always is.
	 */
	public static boolean here(Level level, String site) {
		// This is checked before the client test, so during the self-test even a client level
		// reports off-thread.
		if (pretendOffThread) {
			skipped++;
			return false;
		}
		if (level == null || level.isClientSide)
			return true;

		MinecraftServer server = level.getServer();
		if (server == null || server.isSameThread())
			return true;

		skipped++;
		// The set is concurrent because the callers may be on other threads. Each site is logged
		// once until clear runs.
		if (TOLD.add(site))
			TrainFunctionality.LOG.warn(
				"[CTF] {} was asked for from the thread \"{}\" rather than the server thread, and was left undone."
					+ " Create's train tick runs there when Create: Threaded Trains is installed, and reading a"
					+ " block from it would freeze the game. If something on a train looks stale, this is why -"
					+ " please report it.",
				site, Thread.currentThread()
					.getName());
		return false;
	}

	/** Start from nothing again. */
	public static void clear() {
		// Clearing also turns off the self-test pretence.
		TOLD.clear();
		skipped = 0;
		pretendOffThread = false;
	}
}

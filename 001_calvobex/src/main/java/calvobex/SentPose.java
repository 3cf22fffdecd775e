package calvobex;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Samples the pose that was actually sent, in the same container tick as the sync.
 *
 * <p>Registered as an observer after Sable's tracking observer, it runs after the sync and sees the pose that was
 * sent.
 */
public final class SentPose implements SubLevelObserver {

	/** The property removes the registration entirely. */
	static final boolean OFF = Boolean.getBoolean("ctf.noSentPoseProbe");

	/**
	 * One observer instance is shared by every dimension.
	 */
	private static final SentPose INSTANCE = new SentPose();

	private static final Set<ResourceKey<Level>> REGISTERED = new HashSet<>();

	private SentPose() {
	}

	/** Register once per dimension; a failed attempt is not retried. */
	static void ensureRegistered(ServerLevel level) {
		// The dimension is recorded before the attempt. A failure, or a null container, is
		// therefore never retried until forgetEverything runs, and a null container logs nothing.
		if (OFF || !REGISTERED.add(level.dimension()))
			return;
		try {
			ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
			if (container != null) {
				container.addObserver(INSTANCE);
				TrainFunctionality.LOG.info(
					"[CTF] post-send sampler registered on {} - it runs after Sable's tracking observer in the"
						+ " same container tick, so it sees the pose that was actually sent.",
					level.dimension()
						.location());
			}
		} catch (RuntimeException | LinkageError ownGuessHere) {
			TrainFunctionality.LOG.warn(
				"[CTF] could not register the post-send sampler ({}) - the post-send figure will be absent,"
					+ " and SentPoseTests will say so rather than reporting a zero.",
				ownGuessHere.toString());
		}
	}

	/** Forget every registration, so the next levels register afresh. */
	static void forgetEverything() {
		REGISTERED.clear();
	}

	/** Whether registration was attempted on any dimension. */
	static boolean registeredAnywhere() {
		// This is true even when the attempt failed.
		return !REGISTERED.isEmpty();
	}

	@Override
	public void tick(SubLevelContainer container) {
		// Any exception from the sample is caught, so the container tick carries on.
		try {
			SubLevelLinks.afterSend(container);
		} catch (RuntimeException | LinkageError our) {
			// Best-effort: this sampler must never crash the container tick.
			TrainFunctionality.LOG.debug("[CTF] the post-send sample threw ({})", our.toString());
		}
	}
}

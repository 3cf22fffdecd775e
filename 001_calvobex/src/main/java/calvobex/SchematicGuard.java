package calvobex;

import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.createmod.catnip.lang.Lang;
import net.createmod.catnip.lang.LangBuilder;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;

/**
 * Keeps a schematic selection from taking a physical train with it.
 *
 * <p>A train here is a contraption entity tied to a Sable sub-level, which in turn names the {@link Train} the
 * simulation drives. This finds the sub-levels a selection overlaps, picks out our trains among them, and names
 * them when the selection is refused.
 *
 * <p>{@code ctf.noSchematicGuard} and {@link TrainConfig#SCHEMATIC_GUARD} switch the guard off.
 */
public final class SchematicGuard {

	/**
	 * The property is read once, when the class loads.
	 */
	private static final boolean FORCED_OFF = Boolean.getBoolean("ctf.noSchematicGuard");

	public static int refusals = 0;

	private SchematicGuard() {
	}

	public static boolean off() {
		if (FORCED_OFF)
			return true;
		// If the config has not loaded yet, the guard stays on. SaveGuard defaults to off in the
		// same case.
		try {
			return !TrainConfig.SCHEMATIC_GUARD.get();
		} catch (IllegalStateException | NullPointerException notLoaded) {
			return false;
		}
	}

	/** A physical train intersecting a schematic range: the train's name, or null when it has none to give. */
	public record Found(String name) {
	}

	/** Our trains in the cuboid, or none when the guard is off. */
	public static List<Found> subLevelsIn(Level level, BlockPos a, BlockPos b) {
		if (off())
			return List.of();
		return ourTrainsIn(level, a, b);
	}

	/**
	 * The trains among the sub-levels the cuboid overlaps. A sub-level that cannot be checked is allowed.
	 */
	public static List<Found> ourTrainsIn(Level level, BlockPos a, BlockPos b) {
		if (level == null || a == null || b == null)
			return List.of();

		List<Found> found = new ArrayList<>();
		for (SubLevel sub : intersecting(level, a, b)) {
			boolean ours;
			try {
				// A sub-level whose geometry cannot be read is treated as not a train, so it does
				// not block the selection.
				ours = ours(level, sub);
			} catch (RuntimeException | LinkageError onUnknownGeometry) {
				TrainFunctionality.LOG.warn(
					"[CTF] could not tell whether a sub-level in a schematic selection is a train;"
						+ " allowing it", onUnknownGeometry);
				continue;
			}
			if (!ours)
				continue;

			String name;
			try {
				// A train whose name cannot be read still counts; it is only left unnamed.
				name = nameOf(level, sub);
			} catch (RuntimeException | LinkageError entityAlreadyGone) {
				name = null;
			}
			found.add(new Found(name));
		}
		return found;
	}

	/**
	 * Every sub-level the cuboid overlaps, other than the one it sits in. Permissive on failure: anything it
	 * cannot read yields an empty list.
	 */
	public static List<SubLevel> intersecting(Level level, BlockPos a, BlockPos b) {
		if (level == null || a == null || b == null)
			return List.of();
		// Off the server thread the answer is an empty list, which lets the selection through.
		if (!level.isClientSide() && !ServerThread.here(level, "schematic guard"))
			return List.of();

		try {
			// The box covers both corner blocks in full. For example, a=(0,0,0) and b=(2,0,0) span
			// 3 blocks along X.
			BoundingBox3d world = new BoundingBox3d(a.getX(), a.getY(), a.getZ(), b.getX() + 1,
				b.getY() + 1, b.getZ() + 1);

			// The frame the selection sits in is skipped: a selection made on a deck is in that deck's
			// own coordinates, and the box is moved into the world's.
			SubLevel home =
				Sable.HELPER.getContaining(level, world.center(new Vector3d()));
			// The box is transformed in place by the home frame's pose.
			if (home != null)
				world.transform(home.logicalPose(), world);

			List<SubLevel> all = new ArrayList<>();
			for (SubLevel sub : Sable.HELPER.getAllIntersecting(level, world)) {
				// The frame the selection sits in is never reported as overlapping itself.
				if (sub == home)
					continue;
				all.add(sub);
			}
			return all;
		} catch (RuntimeException | LinkageError onUnknownGeometry) {
			TrainFunctionality.LOG.warn(
				"[CTF] could not tell whether a schematic selection holds a train; allowing it",
				onUnknownGeometry);
			return List.of();
		}
	}

	/** The train whose deck the cuboid was begun on, or null. */
	public static SubLevel deckUnder(Level level, BlockPos a, BlockPos b) {
		SubLevel home = begunOn(level, a, b);
		try {
			// Only a home frame that is one of our trains is returned.
			return home != null && ours(level, home) ? home : null;
		} catch (RuntimeException | LinkageError onUnknownGeometry) {
			TrainFunctionality.LOG.warn(
				"[CTF] could not tell whether a schematic selection was made on a train's deck",
				onUnknownGeometry);
			return null;
		}
	}

	/**
	 * The sub-level containing the cuboid's centre, whatever it is, or null. Distinct from {@link #intersecting},
	 * which skips this frame.
	 */
	public static SubLevel begunOn(Level level, BlockPos a, BlockPos b) {
		if (level == null || a == null || b == null)
			return null;
		if (!level.isClientSide() && !ServerThread.here(level, "schematic frame check"))
			return null;

		try {
			BoundingBox3d world = new BoundingBox3d(a.getX(), a.getY(), a.getZ(), b.getX() + 1,
				b.getY() + 1, b.getZ() + 1);
			return Sable.HELPER.getContaining(level, world.center(new Vector3d()));
		} catch (RuntimeException | LinkageError onUnknownGeometry) {
			TrainFunctionality.LOG.warn(
				"[CTF] could not tell which frame a schematic selection is in",
				onUnknownGeometry);
			return null;
		}
	}

	private static boolean ours(Level level, SubLevel sub) {
		// The server matches links by sub-level id, while the client can only compare the plot's
		// centre block.
		if (!level.isClientSide())
			return SubLevelLinks.isOneOfOurTrains(sub.getUniqueId());

		// The client has no links; match the plot's centre block against the live client links.
		BlockPos origin = sub.getPlot()
			.getCenterBlock();
		for (Map.Entry<Integer, BlockPos> e : ClientLinks.live())
			if (origin.equals(e.getValue()))
				return true;
		return false;
	}

	/**
	 * The sub-level's train name: the contraption entity's, or else the train's own, or null.
	 */
	private static String nameOf(Level level, SubLevel sub) {
		if (level.isClientSide()) {
			// The client knows the entity's own name or nothing.
			BlockPos origin = sub.getPlot()
				.getCenterBlock();
			for (Map.Entry<Integer, BlockPos> e : ClientLinks.live())
				if (origin.equals(e.getValue())
					&& level.getEntity(e.getKey()) instanceof AbstractContraptionEntity ace)
					return ace.getContraptionName()
						.getString();
			return null;
		}

		// The first link for this sub-level decides. The entity's name is preferred over the
		// train's.
		for (SubLevelLinks.Link link : SubLevelLinks.links()) {
			if (!sub.getUniqueId()
				.equals(link.subLevelId))
				continue;

			Entity entity =
				level instanceof ServerLevel server ? server.getEntity(link.entityId) : null;
			if (entity instanceof AbstractContraptionEntity ace)
				return ace.getContraptionName()
					.getString();

			if (link.trainId != null) {
				Train train = Create.RAILWAYS.trains.get(link.trainId);
				if (train != null && train.name != null)
					return train.name.getString();
			}
			// A matching link that gives no name ends the search; later links are not read.
			return null;
		}
		return null;
	}

	/** Tell the player which trains are in the way. */
	public static void refuse(Player player, List<Found> found) {
		if (player == null || found.isEmpty())
			return;

		refusals++;
		// Duplicate names are shown once, in first-seen order. If every train is unnamed, the
		// generic message is used.
		Set<String> names = new LinkedHashSet<>();
		for (Found f : found)
			if (f.name() != null)
				names.add(f.name());

		LangBuilder line = names.isEmpty()
			? Lang.builder("create_train_functionality").translate("schematic.buildable_train.unnamed")
			: Lang.builder("create_train_functionality").translate("schematic.buildable_train",
				String.join(", ", names));
		line.style(ChatFormatting.RED)
			.sendStatus(player);
	}
}

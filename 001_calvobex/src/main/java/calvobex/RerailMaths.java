package calvobex;

import java.util.Collection;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;

/**
 * Everything the re-rail has to decide, as plain maths.
 *
 * <p>Held as the values below, the decision can be checked over all of its inputs without a world.
 *
 * <p>The reason text lives here for the same cause: a message has to say something true, and a user
 * who can only see {@code false} has no road to a bug report.
 */
public final class RerailMaths {

	private RerailMaths() {
	}

	/**
	 * What the re-rail does with a piece. {@link #GO} and {@link #GO_WITHOUT_CONTROLS} place it; every
	 * other verdict refuses it.
	 */
	public enum Verdict {
		GO,
		/** Placed, though the piece has no Train Controls of its own. */
		GO_WITHOUT_CONTROLS,

		/** Neither a station nor track: a train only exists where a station's run reaches it. */
		NO_STATION,

		/** A piece with no bogey can never be a train. */
		NO_BOGEYS,
		/** The controls do not all face along one line. */
		SIDEWAYS_CONTROLS,
		/** The controls face across the bogeys. */
		CONTROLS_ACROSS_BOGEYS,
		/** The piece hangs from its bogeys; putting those back on a run is not supported. */
		HANGING_BOGEYS,

		/** The station is not in assembly mode, so it has no assembly run to put the piece on. */
		NOT_ASSEMBLING,
		/** The clicked block is not on any station's assembly run. */
		OFF_THE_RUN,

		/** The piece would have to be turned, and turning is not allowed. */
		NEEDS_TURN,
		/** Create assembles a run only if every bogey stands on it. */
		BOGEY_OFF_TRACK,
		/** Something already stands where the piece would go. */
		BLOCKED
	}

	/** What is beneath the player's aim, as far as the re-rail cares. */
	public enum Target {
		/** Nothing usable looked at. */
		NOTHING,
		/** Track that is no station's run. */
		RAIL,
		/** A station that is not in assembly mode. */
		IDLE_STATION,
		/** Track on an assembling station's run. */
		RUN
	}

	/** Whether the piece's own Train Controls are where Create's assembly needs them. */
	public enum Shape {
		LINED_UP, SIDEWAYS_CONTROLS, CONTROLS_ACROSS_BOGEYS, HANGING_BOGEYS
	}

	/**
	 * Classify the piece's shape from the directions of its controls and the axes of its bogeys.
	 * {@code hanging} marks a piece that hangs from its bogeys.
	 */
	public static Shape shapeOf(Collection<Direction> controls, Collection<Direction.Axis> bogeyAxes,
		boolean hanging) {
		// "Sideways controls": all controls on one horizontal axis, none vertical.
		Direction.Axis controlAxis = null;
		// A null or vertical control direction refuses at once. So does a second horizontal axis.
		// An empty collection leaves controlAxis null, and then any bogey axis passes the next
		// loop.
		for (Direction dir : controls)
			if (dir == null || !dir.getAxis()
				.isHorizontal())
				return Shape.SIDEWAYS_CONTROLS;
			else if (controlAxis == null)
				controlAxis = dir.getAxis();
			else if (controlAxis != dir.getAxis())
				return Shape.SIDEWAYS_CONTROLS;

		// "Controls aren't between bogeys": one bogey axis, matching the controls' axis.
		Direction.Axis bogeyAxis = null;
		// With controls, every bogey axis has to equal the controls' axis. Without controls, the
		// bogeys only have to agree with each other. A null axis refuses, and an empty collection
		// passes.
		for (Direction.Axis axis : bogeyAxes)
			if (axis == null)
				return Shape.CONTROLS_ACROSS_BOGEYS;
			else if (controlAxis != null && axis != controlAxis)
				return Shape.CONTROLS_ACROSS_BOGEYS;
			else if (bogeyAxis == null)
				bogeyAxis = axis;
			else if (axis != bogeyAxis)
				return Shape.CONTROLS_ACROSS_BOGEYS;

		// This is checked only after both loops, so a hanging piece with misaligned controls
		// reports the control fault instead.
		if (hanging)
			return Shape.HANGING_BOGEYS;
		return Shape.LINED_UP;
	}

	/**
	 * The rotations tried, identity first: a piece that already lies the right way is placed the way it
	 * was dropped.
	 */
	static final Rotation[] PREFERENCE =
		{ Rotation.NONE, Rotation.CLOCKWISE_90, Rotation.COUNTERCLOCKWISE_90, Rotation.CLOCKWISE_180 };

	/**
	 * The rotation that lines the piece along the station's assembly run, or null if none does. Where
	 * the piece has controls, one of them has to face the assembly direction; without controls, the
	 * first bogey's axis has to lie along it.
	 */
	public static Rotation turnFor(Direction station, Collection<Direction> controls,
		Collection<Direction.Axis> bogeyAxes, boolean mayTurn) {
		// The station has to face horizontally. A null collection of controls gives no turn, but
		// an empty one falls through to the bogey axis below.
		if (station == null || !station.getAxis()
			.isHorizontal() || controls == null)
			return null;
		// Only the first bogey's axis is read here. Whether the others agree with it is left to
		// shapeOf.
		Direction.Axis rail = bogeyAxes == null || bogeyAxes.isEmpty() ? null : bogeyAxes.iterator()
			.next();
		for (Rotation rot : PREFERENCE) {
			// With turning off, only NONE is tried, so a piece that needs a turn gets null.
			if (!mayTurn && rot != Rotation.NONE)
				continue;
			if (controls.isEmpty()) {
				// Without controls, only the axis is compared, so either end may lead. For
				// example, a rail along X matches an EAST or a WEST station at NONE.
				if (rail != null && rail.isHorizontal()
					&& rot.rotate(Direction.get(Direction.AxisDirection.POSITIVE, rail))
						.getAxis() == station.getAxis())
					return rot;
				continue;
			}
			// With controls, one control has to face the station's direction exactly. For example,
			// a control facing NORTH at an EAST station fails at NONE and matches at CLOCKWISE_90.
			// The order of PREFERENCE, not the order of the controls, picks the rotation.
			for (Direction dir : controls)
				if (dir != null && rot.rotate(dir) == station)
					return rot;
		}
		return null;
	}

	/**
	 * The verdict over everything known about the piece and its target. {@code runBogeys} is how many
	 * bogeys the piece has, {@code hasControls} whether it carries Train Controls of its own;
	 * {@code bogeysOnTrack} is whether all bogeys would stand on the run, {@code destinationClear}
	 * whether nothing stands in the way.
	 */
	public static Verdict decide(Target target, int runBogeys, boolean hasControls, Shape shape, boolean turnFound,
		boolean bogeysOnTrack, boolean destinationClear) {
		// Faults of the piece itself are checked before faults of the target. A piece that can
		// never be placed then gets the same answer whichever track is clicked. A null target
		// counts as NOTHING.
		if (target == null || target == Target.NOTHING)
			return Verdict.NO_STATION;
		if (runBogeys < 1)
			return Verdict.NO_BOGEYS;

		if (shape == Shape.SIDEWAYS_CONTROLS)
			return Verdict.SIDEWAYS_CONTROLS;
		if (shape == Shape.HANGING_BOGEYS)
			return Verdict.HANGING_BOGEYS;
		// Any shape other than the ones above, null included, is reported as controls across
		// bogeys.
		if (shape != Shape.LINED_UP)
			return Verdict.CONTROLS_ACROSS_BOGEYS;

		if (target == Target.IDLE_STATION)
			return Verdict.NOT_ASSEMBLING;
		// RAIL lands here, along with any target that is not RUN.
		if (target != Target.RUN)
			return Verdict.OFF_THE_RUN;

		// These three come last because they depend on the particular station clicked.
		if (!turnFound)
			return Verdict.NEEDS_TURN;
		if (!bogeysOnTrack)
			return Verdict.BOGEY_OFF_TRACK; // The run walk stops at the first gap: the rest would not be built.
		if (!destinationClear)
			return Verdict.BLOCKED;

		// Missing controls only changes which placing verdict is given, never whether the piece is
		// placed.
		return hasControls ? Verdict.GO : Verdict.GO_WITHOUT_CONTROLS;
	}

	/** Whether the piece is placed at all. */
	public static boolean places(Verdict verdict) {
		return verdict == Verdict.GO_WITHOUT_CONTROLS || verdict == Verdict.GO;
	}

	/** The turn in words, or null for no turn. */
	public static String describe(Rotation rot) {
		if (rot == null)
			return null;
		// NONE gives null just as a null rotation does, so the messages add no turn wording.
		return switch (rot) {
			case NONE -> null;
			case CLOCKWISE_90 -> "a quarter turn clockwise";
			case COUNTERCLOCKWISE_90 -> "a quarter turn anticlockwise";
			case CLOCKWISE_180 -> "half a turn";
		};
	}

	/** The line the player is told. */
	public static String message(Verdict verdict, int runBogeys, String runAxis, String shipAxis,
		Rotation rot) {
		// A null verdict throws here. runAxis and shipAxis are read only for NEEDS_TURN, and rot
		// only for the two placing verdicts.
		return switch (verdict) {
			case GO -> {
				String turn = describe(rot);
				yield "placed on the station's assembly run"
					+ (turn == null ? "" : ", " + turn + " so its Train Controls face along the run")
					+ ", with " + runBogeys + " bogey(s) on track and the superglue re-created over it so Create"
					+ " sees the deck as attached to the bogey. Assemble it from the station as you would any train.";
			}

			case GO_WITHOUT_CONTROLS -> {
				String turn = describe(rot);
				yield "placed on the station's assembly run" + (turn == null ? "" : ", " + turn) + ", with"
					+ " " + runBogeys + " bogey(s) on track and the superglue re-created over it. It has"
					+ " no Train Controls of its own, and Create assembles a train only when some carriage"
					+ " in it has controls facing along the run - so build or place the carriage with the"
					+ " controls on the run behind it before pressing Assemble. (A handcar needs none.)";
			}

			case NO_STATION -> "refused: that is not a station or its track. A train can only be"
				+ " assembled AT a station - Create walks the track from the station block, so a bogey on"
				+ " open track is as stuck as one in the grass. Put a station into assembly mode and"
				+ " click the track in front of it.";

			case NO_BOGEYS -> "refused: this piece has no bogey, so it can never be a train - only its"
				+ " blocks can be recovered. Put it down anywhere away from the track to salvage it.";

			case SIDEWAYS_CONTROLS -> "refused: this piece's Train Controls do not all face along one"
				+ " line - some face across the others. Create refuses a carriage like that ('sideways"
				+ " controls') however it is turned. Break the controls that face across the train, then"
				+ " try again. Nothing has been moved.";

			case CONTROLS_ACROSS_BOGEYS -> "refused: this piece's Train Controls face across its"
				+ " bogeys, so no turn puts both along the track and Create would refuse it. Re-place"
				+ " the controls so they face along the bogeys, then try again. Nothing has been moved.";

			case HANGING_BOGEYS -> "refused: this piece hangs from its bogeys, like a monorail carriage."
				+ " Putting those back on a station's run is not supported yet - Create looks for"
				+ " hanging bogeys below the rail, and this places them above it. Put it down away from"
				+ " the track to salvage it. Nothing has been moved.";

			case NOT_ASSEMBLING -> "refused: that station is not in assembly mode, so it has no assembly"
				+ " run to put the piece on. Open the station, switch it to assembly mode, then click"
				+ " the track in front of it. Nothing has been moved.";

			case OFF_THE_RUN -> "refused: that track is not on the assembly run of a station in assembly"
				+ " mode, and Create assembles a train only from one. Put a station into assembly mode"
				+ " and click the track in front of it, or put the piece down away from the track to"
				+ " salvage it. Nothing has been moved.";

			case NEEDS_TURN -> "refused: this piece would have to be turned to face along this station's"
				+ " run - it lies along " + shipAxis + " and the station assembles along " + runAxis
				+ " - and turning is switched off (-Dctf.noRerailTurn). Use a station whose run already"
				+ " matches it. Nothing has been moved.";

			case BOGEY_OFF_TRACK -> "refused: this piece's " + runBogeys + " bogey(s) would not all"
				+ " stand on this station's assembly run. Create walks the run from the station and"
				+ " stops at the first rail that is not exactly like the station's own - a curve, a"
				+ " crossing, a gap, another kind of track or a waterlogged rail - so every rail up to"
				+ " the last bogey has to match. Nothing has been moved.";

			case BLOCKED -> "refused: something is already standing where the piece would go on this"
				+ " assembly run. Nothing has been moved. Clear the run, or use another station.";
		};
	}
}

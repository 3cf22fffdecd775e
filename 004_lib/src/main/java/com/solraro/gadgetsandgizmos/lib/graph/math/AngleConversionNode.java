/*
 * Converts an angle or rotation between scalar units, axis-angle, ZYZ Euler, XYZ Tait-Bryan,
 * quaternion and an output-only compass direction, and exposes this as a math graph node. The node
 * callback reads the two chosen formats from its context configuration and hands them to execute.
 * execute layers the supplied inputs over defaults() and checks each port that inputs(from)
 * requires. A pair of scalar units is converted directly; every other pair goes through a
 * quaternion built by rotation(). Any IllegalArgumentException raised while converting becomes a
 * result shaped by outputs(to), with valid set to false.
 */
package com.solraro.gadgetsandgizmos.lib.graph.math;

import com.solraro.gadgetsandgizmos.lib.control.math.AngleUnit;
import com.solraro.gadgetsandgizmos.lib.control.math.Quaternion;
import com.solraro.gadgetsandgizmos.lib.control.math.RotationMath;
import com.solraro.gadgetsandgizmos.lib.control.math.Vector3;
import com.solraro.gadgetsandgizmos.lib.graph.GraphNodeDefinition;
import com.solraro.gadgetsandgizmos.lib.graph.GraphPortOrder;
import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class AngleConversionNode {

	public static final String INPUT_TYPE = "InputAngleType";
	public static final String OUTPUT_TYPE = "OutputAngleType";
	/**
	 * Default for the "axis" input, so a scalar angle given without an axis becomes a rotation
	 * about +X.
	 */
	private static final Vector3 DEFAULT_AXIS = new Vector3(1, 0, 0);

	private AngleConversionNode() {
	}

	/**
	 * Scalar formats carry an AngleUnit; rotation formats carry null, so unit is read only after
	 * scalar() has returned true.
	 */
	public enum Format {
		RADIANS(AngleUnit.RADIANS),
		DEGREES(AngleUnit.DEGREES),
		TURNS(AngleUnit.TURNS),
		GRADIANS(AngleUnit.GRADIANS),
		AXIS_ANGLE(null),
		EULER(null),
		TAIT_BRYAN(null),
		QUATERNION(null),
		CARDINAL(null);

		private final AngleUnit unit;

		Format(AngleUnit unit) {
			this.unit = unit;
		}

		/**
		 * Lowercased constant name, e.g. TAIT_BRYAN gives "tait_bryan"; for the map-based formats
		 * this is also the port key.
		 */
		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}

		public boolean scalar() {
			return unit != null;
		}

		public boolean supportsInput() {
			return this != CARDINAL;
		}

		public String displayName() {
			return switch (this) {
				case AXIS_ANGLE -> "Axis-Angle";
				case EULER -> "Euler (ZYZ)";
				case TAIT_BRYAN -> "Tait-Bryan (XYZ)";
				case QUATERNION -> "Quaternion (XYZW)";
				// Capitalizes the first letter of the id, e.g. "gradians" gives "Gradians".
				default -> id().substring(0, 1).toUpperCase(Locale.ROOT) + id().substring(1);
			};
		}

		public static List<String> optionIds() {
			return Arrays.stream(values()).map(Format::id).toList();
		}

		public static List<String> inputOptionIds() {
			return Arrays.stream(Format.values()).filter(Format::supportsInput).map(Format::id).toList();
		}

		public static List<String> outputOptionIds() {
			return Format.optionIds();
		}

		public static Format fromInputId(String id) {
			Format format = fromId(id);
			// CARDINAL, an unknown id or null all fall back to RADIANS, so a rotation is never
			// read from a cardinal input.
			return format.supportsInput() ? format : RADIANS;
		}

		public static Format fromId(String id) {
			return fromId(id, RADIANS);
		}

		public static Format fromId(String id, Format fallback) {
			// Linear search over the constants; null never equals an id, so null yields the
			// fallback.
			return Arrays.stream(Format.values()).filter(format -> format.id().equals(id)).findFirst().orElse(fallback);
		}
	}

	public static MathGraphNodes.Node node(String namespace) {
		// The namespace must be a non-empty run of lowercase letters, digits, '_', '.' or '-'.
		if (namespace == null || !namespace.matches("[a-z0-9_.-]+")) throw new IllegalArgumentException("A mod namespace is required");
		// The declared ports are those for RADIANS in and DEGREES out, while the callback runs
		// whichever formats are configured.
		return new MathGraphNodes.Node(new GraphNodeDefinition(namespace + ":convert_angle", "math", inputs(Format.RADIANS), outputs(Format.DEGREES), false), (ctx, in) -> {
			GraphValue from = ctx == null ? null : ctx.configuration(INPUT_TYPE);
			GraphValue to = ctx == null ? null : ctx.configuration(OUTPUT_TYPE);
			// With no context or configuration, the conversion runs from RADIANS to DEGREES.
			return execute(Format.fromInputId(from == null ? null : from.asString()), Format.fromId(to == null ? null : to.asString(), Format.DEGREES), in);
		}, defaults(), "Convert Angle", "Convert radians, degrees, turns, gradians, axis-angle, ZYZ Euler, XYZ Tait-Bryan and XYZW quaternion rotations. Euler uses alpha (Z), beta (Y), gamma (Z); Tait-Bryan uses roll (X), pitch (Y), yaw (Z). Both use degrees on inputs and outputs. Rotation maps identify their representation, convention and unit. Explicit metadata is honored on input; untagged maps use the selected format and degrees. Scalar angles use Axis (default +X) when creating a rotation. Axis-angle uses radians; scalar outputs from rotations return the shortest angle and its Axis. Scalar unit conversions preserve signed angles, multiple turns and numeric fields in the optional Angles map. Angle from Coords Degrees is a horizontal heading; use its Axis and Angle for the full 3D rotation. Cardinal is an output-only string for the nearest world compass direction: 0 degrees South (+Z), 90 East (+X), 180 North (-Z), 270 West (-X). Scalar input is a heading; rotation input projects rotated +Z onto the world X/Z plane. A vertical rotation has no cardinal and sets Valid to false.");
	}

	public static Map<String, String> inputs(Format format) {
		if (!format.supportsInput()) throw new IllegalArgumentException("Cardinal is an output format");
		Map<String, String> res = new LinkedHashMap<>();
		// Scalar units and axis-angle share the angle and axis ports, and only scalar units add
		// the angles map. Every other format gets a single map port named by its id, e.g.
		// "quaternion".
		if (format.scalar() || format == Format.AXIS_ANGLE) {
			res.put("angle", "number");
			res.put("axis", "map");
			if (format.scalar()) res.put("angles", "map");
		} else res.put(format.id(), "map");
		return GraphPortOrder.copy(res);
	}

	public static Map<String, String> outputs(Format format) {
		if (format == Format.CARDINAL) return GraphPortOrder.ports("cardinal", "string", "valid", "boolean");
		// Outputs repeat the input ports and then add fields, e.g. EULER gives euler, alpha, beta,
		// gamma, valid.
		Map<String, String> res = new LinkedHashMap<>(inputs(format));
		if (format == Format.EULER) for (String key : List.of("alpha", "beta", "gamma")) res.put(key, "number");
		if (format == Format.TAIT_BRYAN) for (String key : List.of("roll", "pitch", "yaw")) res.put(key, "number");
		res.put("valid", "boolean");
		return GraphPortOrder.copy(res);
	}

	public static Map<String, GraphValue> defaults() {
		// Holds a value for every port any format can ask for, so omitted inputs still pass the
		// type check: zero angle, +X axis, an empty angles map and identity rotations.
		return Map.of("angle", GraphValue.number(0), "axis", MathGraphValues.vector(DEFAULT_AXIS), "angles", GraphValue.map(Map.of()), "euler", MathGraphValues.rotationAngles(MathGraphValues.euler(Vector3.ZERO), AngleUnit.DEGREES), "tait_bryan", MathGraphValues.rotationAngles(MathGraphValues.taitBryan(Vector3.ZERO), AngleUnit.DEGREES), "quaternion", MathGraphValues.quaternion(Quaternion.IDENTITY));
	}

	public static String outputLabel(Format format, String port) {
		if (format == Format.EULER) return switch (port) {
			case "alpha" -> "Alpha (Z, deg)";
			case "beta" -> "Beta (Y, deg)";
			case "gamma" -> "Gamma (Z, deg)";
			case "euler" -> "Euler (ZYZ)";
			default -> "";
		};
		if (format == Format.TAIT_BRYAN) return switch (port) {
			case "roll" -> "Roll (X, deg)";
			case "pitch" -> "Pitch (Y, deg)";
			case "yaw" -> "Yaw (Z, deg)";
			case "tait_bryan" -> "Tait-Bryan (XYZ)";
			default -> "";
		};
		return "";
	}

	public static Map<String, GraphValue> execute(Format from, Format to, Map<String, GraphValue> supplied) {
		// Supplied values replace the defaults, and keys no port asks for are carried along
		// unused.
		Map<String, GraphValue> in = new LinkedHashMap<>(defaults());
		in.putAll(supplied);
		try {
			for (var port : inputs(from).entrySet()) {
				GraphValue val = in.get(port.getKey());
				// The value's type string must match the declared port type exactly, e.g. a number
				// given to the "axis" map port fails.
				if (val == null || !port.getValue().equals(val.type())) throw new IllegalArgumentException("Incorrect angle input type");
			}
			Map<String, GraphValue> res = new LinkedHashMap<>();
			// Scalar input counts as a heading and is converted to radians first; rotation input
			// goes through rotation().
			if (to == Format.CARDINAL) res.put("cardinal", GraphValue.string(from.scalar() ? RotationMath.horizontalCardinal(from.unit.toRadians(number(in.get("angle")))) : RotationMath.horizontalCardinal(rotation(from, in))));
			else if (from.scalar() && to.scalar()) {
				// Goes through radians, e.g. 720 degrees to turns gives 2, keeping the sign and
				// the whole turns; axis passes through unchanged.
				res.put("angle", MathGraphValues.number(to.unit.fromRadians(from.unit.toRadians(number(in.get("angle"))))));
				res.put("axis", in.get("axis"));
				res.put("angles", convertMap(in.get("angles"), from.unit, to.unit));
			} else {
				Quaternion rotation = rotation(from, in);
				if (to.scalar() || to == Format.AXIS_ANGLE) {
					Quaternion.AxisAngle axisAngle = rotation.axisAngle();
					// AXIS_ANGLE output stays in radians; a scalar target gets the same rotation
					// angle in its own unit.
					res.put("angle", MathGraphValues.number(to.scalar() ? to.unit.fromRadians(axisAngle.radians()) : axisAngle.radians()));
					res.put("axis", MathGraphValues.vector(axisAngle.axis()));
					// A rotation has no per-entry scalar data, so the angles output is always
					// empty on this path.
					if (to.scalar()) res.put("angles", GraphValue.map(Map.of()));
				} else if (to == Format.QUATERNION) res.put("quaternion", MathGraphValues.quaternion(rotation));
				else {
					Vector3 angles = to == Format.EULER ? RotationMath.quaternionToEulerZyz(rotation) : RotationMath.quaternionToTaitBryanXyz(rotation);
					// RotationMath gives radians; they are turned into degrees for both the map
					// and the separate ports.
					angles = new Vector3(Math.toDegrees(angles.x()), Math.toDegrees(angles.y()), Math.toDegrees(angles.z()));
					res.put(to.id(), MathGraphValues.rotationAngles(to == Format.EULER ? MathGraphValues.euler(angles) : MathGraphValues.taitBryan(angles), AngleUnit.DEGREES));
					List<String> keys = to == Format.EULER ? List.of("alpha", "beta", "gamma") : List.of("roll", "pitch", "yaw");
					// Components x, y and z go in order to alpha/beta/gamma or roll/pitch/yaw.
					res.put(keys.get(0), MathGraphValues.number(angles.x()));
					res.put(keys.get(1), MathGraphValues.number(angles.y()));
					res.put(keys.get(2), MathGraphValues.number(angles.z()));
				}
			}
			// Reached only when nothing above threw, so valid is true only for a completed
			// conversion.
			res.put("valid", GraphValue.bool(true));
			return GraphPortOrder.copy(res);
		} catch (IllegalArgumentException err) {
			Map<String, GraphValue> res = new LinkedHashMap<>();
			// Fills every port of the target layout by type: empty map, false, empty string,
			// otherwise 0. This makes valid false, and other exception types are not caught.
			outputs(to).forEach((key, type) -> res.put(key, type.equals("map") ? GraphValue.map(Map.of()) : type.equals("boolean") ? GraphValue.bool(false) : type.equals("string") ? GraphValue.string("") : GraphValue.number(0)));
			return GraphPortOrder.copy(res);
		}
	}

	public static boolean supersedes(String type) {
		// The first list must match the whole type. The second is matched after the first ':',
		// which is the whole string when there is none (indexOf -1 plus 1 is 0), e.g.
		// "mod:radians_to_degrees" matches.
		return type != null && (List.of("quaternion_to_euler", "quaternion_to_tait_bryan", "euler_to_quaternion", "tait_bryan_to_quaternion", "euler_to_tait_bryan", "tait_bryan_to_euler").contains(type) || List.of("degrees_to_radians", "radians_to_degrees", "quaternion_from_axis_angle", "quaternion_to_axis_angle").contains(type.substring(type.indexOf(':') + 1)));
	}

	private static Quaternion rotation(Format from, Map<String, GraphValue> in) {
		if (from.scalar() || from == Format.AXIS_ANGLE) {
			Vector3 axis = MathGraphValues.vector(in.get("axis"));
			double angle = number(in.get("angle"));
			// A zero-length axis is accepted only with a zero angle; a non-finite axis is always
			// rejected.
			if (!axis.isFinite() || axis.magnitude() == 0 && angle != 0) throw new IllegalArgumentException("A nonzero angle requires an axis");
			return Quaternion.fromAxisAngle(axis, from.scalar() ? from.unit.toRadians(angle) : angle);
		}
		if (from == Format.QUATERNION) {
			Quaternion q = MathGraphValues.quaternion(in.get("quaternion"));
			// Non-finite or all-zero quaternions are rejected before being scaled to unit length.
			if (!Double.isFinite(q.x()) || !Double.isFinite(q.y()) || !Double.isFinite(q.z()) || !Double.isFinite(q.w()) || q.x() == 0 && q.y() == 0 && q.z() == 0 && q.w() == 0) throw new IllegalArgumentException("A rotation requires a nonzero finite quaternion");
			return q.normalized();
		}
		return MathGraphValues.rotation(in.get(from.id()), from == Format.EULER ? "zyz" : "xyz", AngleUnit.DEGREES);
	}

	private static double number(GraphValue val) {
		// The MathGraphValues call is made for its effect only; its result is discarded and the
		// raw number is returned.
		MathGraphValues.number(val.asNumber());
		return val.asNumber();
	}

	private static GraphValue convertMap(GraphValue val, AngleUnit from, AngleUnit to) {
		Map<String, Object> res = new LinkedHashMap<>();
		// A non-map value throws, which execute turns into the invalid result.
		if (val.value() instanceof Map<?, ?> map) {
			map.forEach((key, entry) -> res.put(String.valueOf(key), convertEntry(entry, from, to)));
			// A "unit" entry passes through convertEntry unchanged as a string and is then
			// replaced by the target unit's id.
			if (map.containsKey("unit")) res.put("unit", GraphValue.string(to.id()));
			return GraphValue.map(res);
		}
		throw new IllegalArgumentException("An angles map is required");
	}

	private static GraphValue convertEntry(Object raw, AngleUnit from, AngleUnit to) {
		// Raw Numbers are converted directly. Other values are wrapped, so nested maps and lists
		// recurse and strings or booleans come back unchanged.
		if (raw instanceof Number number) return MathGraphValues.number(to.fromRadians(from.toRadians(number.doubleValue())));
		GraphValue val = GraphValue.of(raw);
		return switch (val.type()) {
			case "number" -> MathGraphValues.number(to.fromRadians(from.toRadians(number(val))));
			case "map" -> convertMap(val, from, to);
			case "list" -> GraphValue.list(val.entries().stream().map(entry -> convertEntry(entry, from, to)).toList());
			default -> val;
		};
	}
}

/*
 * Defines a graph node that converts between scalar angle units and rotation representations.
 * Format names the scalar units, which are backed by AngleUnit, and the rotation formats, which
 * have no unit. The node reads its source and target formats from context configuration, while
 * execute fills absent inputs from defaults and checks the source ports' types. A scalar-to-scalar
 * conversion runs directly, including through a nested angles map, and every other pair passes
 * through a Quaternion. On failure execute returns every output port of the target format zeroed,
 * with valid false, and supersedes recognises node types that this node replaces.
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
     * Scalar angles have their rotation built around this +X axis when no axis is supplied.
     */
    private static final Vector3 DEFAULT_AXIS = new Vector3(1.0D, 0.0D, 0.0D);

    private AngleConversionNode() {
    }

    /**
     * Only the scalar formats carry an AngleUnit, so code must check scalar() before using unit.
     */
    public enum Format {
        RADIANS(AngleUnit.RADIANS),
        DEGREES(AngleUnit.DEGREES),
        TURNS(AngleUnit.TURNS),
        GRADIANS(AngleUnit.GRADIANS),
        AXIS_ANGLE(null),
        EULER(null),
        TAIT_BRYAN(null),
        QUATERNION(null);

        private final AngleUnit unit;

        Format(final AngleUnit unit) {
            this.unit = unit;
        }

        /**
         * For example TAIT_BRYAN gives "tait_bryan", which is also the map port name that inputs()
         * uses for that format.
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public boolean scalar() {
            return unit != null;
        }

        public static List<String> optionIds() {
            return Arrays.stream(values()).map(Format::id).toList();
        }

        public static Format fromId(final String id) {
            return fromId(id, RADIANS);
        }

        /**
         * An unknown or null id returns the fallback, which is RADIANS for the one-argument
         * overload.
         */
        public static Format fromId(final String id, final Format fallback) {
            return Arrays.stream(values())
                    .filter(format -> format.id().equals(id))
                    .findFirst()
                    .orElse(fallback);
        }
    }

    public static MathGraphNodes.Node node(final String namespace) {
        if (namespace == null || !namespace.matches("[a-z0-9_.-]+")) {
            throw new IllegalArgumentException("A mod namespace is required");
        }
        return new MathGraphNodes.Node(new GraphNodeDefinition(
                namespace + ":convert_angle",
                "math",
                inputs(Format.RADIANS),
                outputs(Format.DEGREES),
                false
        ), (context, inputs) -> {
            // A null context or missing configuration gives radians in and degrees out, matching
            // the ports declared in the definition.
            final GraphValue inputType = context == null ? null : context.configuration(INPUT_TYPE);
            final GraphValue outputType = context == null ? null : context.configuration(OUTPUT_TYPE);
            return execute(
                    Format.fromId(inputType == null ? null : inputType.asString(), Format.RADIANS),
                    Format.fromId(outputType == null ? null : outputType.asString(), Format.DEGREES),
                    inputs
            );
        }, defaults(), "Convert Angle", "Convert radians, degrees, turns, gradians, axis-angle, ZXZ Euler, XYZ Tait-Bryan and XYZW quaternion rotations. Scalar angles use Axis (default +X) when creating a rotation. Rotation outputs use radians; scalar outputs from rotations return the shortest angle and its Axis. Scalar unit conversions preserve signed angles, multiple turns and numeric fields in the optional Angles map. Angle from Coords Degrees is a horizontal heading; use its Axis and Angle for the full 3D rotation.");
    }

    public static Map<String, String> inputs(final Format format) {
        final Map<String, String> result = new LinkedHashMap<>();
        // Scalar formats take angle, axis and angles, axis-angle takes angle and axis, and the
        // others take one map port named by their id, such as {"quaternion": "map"}.
        if (format.scalar() || format == Format.AXIS_ANGLE) {
            result.put("angle", "number");
            result.put("axis", "map");
            if (format.scalar()) {
                result.put("angles", "map");
            }
        } else {
            result.put(format.id(), "map");
        }
        return GraphPortOrder.copy(result);
    }

    public static Map<String, String> outputs(final Format format) {
        // Outputs mirror the inputs, add component ports for Euler and Tait-Bryan and end with
        // valid; for example EULER gives euler, alpha, beta, gamma, valid.
        final Map<String, String> result = new LinkedHashMap<>(inputs(format));
        if (format == Format.EULER) {
            for (final String key : List.of("alpha", "beta", "gamma")) result.put(key, "number");
        }
        if (format == Format.TAIT_BRYAN) {
            for (final String key : List.of("roll", "pitch", "yaw")) result.put(key, "number");
        }
        result.put("valid", "boolean");
        return GraphPortOrder.copy(result);
    }

    public static Map<String, GraphValue> defaults() {
        // There is one default for every possible input port, so after the merge below any source
        // format's ports are present.
        return Map.of(
                "angle", GraphValue.number(0.0D),
                "axis", MathGraphValues.vector(DEFAULT_AXIS),
                "angles", GraphValue.map(Map.of()),
                "euler", MathGraphValues.euler(Vector3.ZERO),
                "tait_bryan", MathGraphValues.taitBryan(Vector3.ZERO),
                "quaternion", MathGraphValues.quaternion(Quaternion.IDENTITY)
        );
    }

    public static Map<String, GraphValue> execute(
            final Format from,
            final Format to,
            final Map<String, GraphValue> supplied
    ) {
        // Supplied values override defaults, so the type check that follows catches wrongly typed
        // values.
        final Map<String, GraphValue> inputs = new LinkedHashMap<>(defaults());
        inputs.putAll(supplied);
        try {
            // Only the source format's ports are checked, so unrelated entries pass through
            // unexamined.
            for (final Map.Entry<String, String> port : inputs(from).entrySet()) {
                final GraphValue value = inputs.get(port.getKey());
                if (value == null || !port.getValue().equals(value.type())) {
                    throw new IllegalArgumentException("Incorrect angle input type");
                }
            }
            final Map<String, GraphValue> result = new LinkedHashMap<>();
            if (from.scalar() && to.scalar()) {
                // This converts through radians; for example 90 degrees becomes π/2 radians and
                // then 0.25 turns, while the axis passes unchanged and the angles map is converted
                // entry by entry.
                result.put("angle", MathGraphValues.number(to.unit.fromRadians(from.unit.toRadians(number(inputs.get("angle"))))));
                result.put("axis", inputs.get("axis"));
                result.put("angles", convertMap(inputs.get("angles"), from.unit, to.unit));
            } else {
                // Any pair involving a rotation format goes through a quaternion, and a scalar
                // source becomes a rotation about its axis.
                final Quaternion rotation = rotation(from, inputs);
                // Axis-angle output stays in radians, scalar output is converted into its unit,
                // and scalar output also gets an empty angles map.
                if (to.scalar() || to == Format.AXIS_ANGLE) {
                    final Quaternion.AxisAngle axisAngle = rotation.axisAngle();
                    result.put("angle", MathGraphValues.number(to.scalar()
                            ? to.unit.fromRadians(axisAngle.radians())
                            : axisAngle.radians()));
                    result.put("axis", MathGraphValues.vector(axisAngle.axis()));
                    if (to.scalar()) result.put("angles", GraphValue.map(Map.of()));
                } else if (to == Format.QUATERNION) {
                    result.put("quaternion", MathGraphValues.quaternion(rotation));
                } else {
                    // The Euler vector is ZXZ and the Tait-Bryan vector is XYZ; its x, y and z
                    // components are also published as alpha/beta/gamma or roll/pitch/yaw.
                    final Vector3 angles = to == Format.EULER
                            ? RotationMath.quaternionToEulerZxz(rotation)
                            : RotationMath.quaternionToTaitBryanXyz(rotation);
                    result.put(to.id(), to == Format.EULER
                            ? MathGraphValues.euler(angles)
                            : MathGraphValues.taitBryan(angles));
                    final List<String> keys = to == Format.EULER
                            ? List.of("alpha", "beta", "gamma")
                            : List.of("roll", "pitch", "yaw");
                    result.put(keys.get(0), MathGraphValues.number(angles.x()));
                    result.put(keys.get(1), MathGraphValues.number(angles.y()));
                    result.put(keys.get(2), MathGraphValues.number(angles.z()));
                }
            }
            result.put("valid", GraphValue.bool(true));
            return GraphPortOrder.copy(result);
        } catch (final IllegalArgumentException error) {
            // The failure result follows outputs(to): map ports get empty maps, valid gets false
            // and numbers get 0.
            final Map<String, GraphValue> failed = new LinkedHashMap<>();
            outputs(to).forEach((key, type) -> failed.put(key, type.equals("map")
                    ? GraphValue.map(Map.of())
                    : type.equals("boolean") ? GraphValue.bool(false) : GraphValue.number(0.0D)));
            return GraphPortOrder.copy(failed);
        }
    }

    /**
     * The six rotation types match only as whole strings, while the other four are compared after
     * the first colon; for example "mod:degrees_to_radians" matches but "mod:euler_to_quaternion"
     * does not.
     */
    public static boolean supersedes(final String type) {
        return type != null && (List.of("quaternion_to_euler", "quaternion_to_tait_bryan",
                "euler_to_quaternion", "tait_bryan_to_quaternion", "euler_to_tait_bryan",
                "tait_bryan_to_euler").contains(type)
                || List.of("degrees_to_radians", "radians_to_degrees",
                "quaternion_from_axis_angle", "quaternion_to_axis_angle").contains(type.substring(type.indexOf(':') + 1)));
    }

    private static Quaternion rotation(final Format from, final Map<String, GraphValue> inputs) {
        if (from.scalar() || from == Format.AXIS_ANGLE) {
            final Vector3 axis = MathGraphValues.vector(inputs.get("axis"));
            final double angle = number(inputs.get("angle"));
            // The axis must be finite, and a zero-length axis is accepted only with a zero angle.
            if (!axis.isFinite() || axis.magnitude() == 0.0D && angle != 0.0D) {
                throw new IllegalArgumentException("A nonzero angle requires an axis");
            }
            // Axis-angle input is already in radians, and scalar input is converted to radians
            // first.
            return Quaternion.fromAxisAngle(axis, from.scalar() ? from.unit.toRadians(angle) : angle);
        }
        if (from == Format.QUATERNION) {
            final Quaternion value = MathGraphValues.quaternion(inputs.get("quaternion"));
            // All four components must be finite and not all zero; normalising means (0, 0, 0, 2)
            // gives the same rotation as (0, 0, 0, 1).
            if (!Double.isFinite(value.x()) || !Double.isFinite(value.y())
                    || !Double.isFinite(value.z()) || !Double.isFinite(value.w())
                    || value.x() == 0.0D && value.y() == 0.0D && value.z() == 0.0D
                    && value.w() == 0.0D) {
                throw new IllegalArgumentException("A rotation requires a nonzero finite quaternion");
            }
            return value.normalized();
        }
        final Vector3 angles = from == Format.EULER
                ? MathGraphValues.euler(inputs.get("euler"))
                : MathGraphValues.taitBryan(inputs.get("tait_bryan"));
        if (!angles.isFinite()) throw new IllegalArgumentException("Angles must be finite");
        return from == Format.EULER
                ? RotationMath.eulerZxzToQuaternion(angles)
                : RotationMath.taitBryanXyzToQuaternion(angles);
    }

    private static double number(final GraphValue value) {
        // Passed through MathGraphValues so its checks apply; the raw number is returned
        MathGraphValues.number(value.asNumber());
        return value.asNumber();
    }

    private static GraphValue convertMap(
            final GraphValue value,
            final AngleUnit from,
            final AngleUnit to
    ) {
        final Map<String, Object> result = new LinkedHashMap<>();
        // Any Java Map is accepted, and its keys are converted with String.valueOf; a non-map
        // throws, and execute reports that as invalid.
        if (value.value() instanceof final Map<?, ?> values) {
            values.forEach((key, entry) -> result.put(String.valueOf(key), convertEntry(entry, from, to)));
            return GraphValue.map(result);
        }
        throw new IllegalArgumentException("An angles map is required");
    }

    private static GraphValue convertEntry(
            final Object raw,
            final AngleUnit from,
            final AngleUnit to
    ) {
        // Numbers are converted, nested maps and lists are converted recursively, and other values
        // pass unchanged; for example {"yaw": 180, "name": "x"} converted from degrees to turns
        // gives {"yaw": 0.5, "name": "x"}.
        if (raw instanceof final Number number) {
            return MathGraphValues.number(to.fromRadians(from.toRadians(number.doubleValue())));
        }
        final GraphValue value = GraphValue.of(raw);
        return switch (value.type()) {
            case "number" -> MathGraphValues.number(to.fromRadians(from.toRadians(number(value))));
            case "map" -> convertMap(value, from, to);
            case "list" -> GraphValue.list(value.entries().stream()
                    .map(entry -> convertEntry(entry, from, to))
                    .toList());
            default -> value;
        };
    }
}

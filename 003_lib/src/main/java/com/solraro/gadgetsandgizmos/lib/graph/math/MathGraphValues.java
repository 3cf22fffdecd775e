package com.solraro.gadgetsandgizmos.lib.graph.math;

import com.solraro.gadgetsandgizmos.lib.control.math.AngleUnit;
import com.solraro.gadgetsandgizmos.lib.control.math.Quaternion;
import com.solraro.gadgetsandgizmos.lib.control.math.RotationMath;
import com.solraro.gadgetsandgizmos.lib.control.math.Vector3;
import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Graph values of the math nodes: vectors as {x, y, z} maps, quaternions as {x, y, z, w} maps and
 * rotation angle maps tagged with their representation, convention and unit. Reading a value that
 * has the wrong shape throws IllegalArgumentException, which the nodes turn into an invalid result.
 */
public final class MathGraphValues {
    private static final List<String> EULER_NAMES = List.of("alpha", "beta", "gamma");
    private static final List<String> TAIT_BRYAN_NAMES = List.of("roll", "pitch", "yaw");

    private MathGraphValues() {
    }

    /** Three rotation angles in the order their convention applies them, with their representation's names. */
    public record RotationAngles(String representation, String convention, List<String> names, Vector3 angles) {
    }

    /** ZYZ Euler angles: alpha, beta, gamma. */
    public static RotationAngles euler(Vector3 angles) {
        return new RotationAngles("euler", "zyz", EULER_NAMES, angles);
    }

    /** XYZ Tait-Bryan angles: roll, pitch, yaw. */
    public static RotationAngles taitBryan(Vector3 angles) {
        return new RotationAngles("tait_bryan", "xyz", TAIT_BRYAN_NAMES, angles);
    }

    /** A finite number; NaN and infinities are rejected. */
    public static GraphValue number(double value) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException("A number must be finite");
        return GraphValue.number(value);
    }

    public static GraphValue vector(Vector3 vector) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("x", number(vector.x()));
        map.put("y", number(vector.y()));
        map.put("z", number(vector.z()));
        return GraphValue.map(map);
    }

    /** Reads an {x, y, z} map; a missing component is 0. */
    public static Vector3 vector(GraphValue value) {
        Map<?, ?> map = map(value, "A vector must be a map");
        return new Vector3(component(map, "x"), component(map, "y"), component(map, "z"));
    }

    public static GraphValue quaternion(Quaternion rotation) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("representation", "quaternion");
        map.put("convention", "xyzw");
        map.put("x", number(rotation.x()));
        map.put("y", number(rotation.y()));
        map.put("z", number(rotation.z()));
        map.put("w", number(rotation.w()));
        return GraphValue.map(map);
    }

    /** Reads an {x, y, z, w} map as it is (not normalized); a missing component is 0. */
    public static Quaternion quaternion(GraphValue value) {
        Map<?, ?> map = map(value, "A quaternion must be a map");
        return new Quaternion(component(map, "x"), component(map, "y"), component(map, "z"), component(map, "w"));
    }

    /** The angles as a map tagged with representation, convention and unit, then one entry per angle name. */
    public static GraphValue rotationAngles(RotationAngles angles, AngleUnit unit) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("representation", angles.representation());
        map.put("convention", angles.convention());
        map.put("unit", unit.id());
        map.put(angles.names().get(0), number(angles.angles().x()));
        map.put(angles.names().get(1), number(angles.angles().y()));
        map.put(angles.names().get(2), number(angles.angles().z()));
        return GraphValue.map(map);
    }

    /**
     * The rotation a map describes. Tags in the map win: a "quaternion" representation is read as a
     * quaternion; "representation" or "convention" pick ZYZ Euler or XYZ Tait-Bryan angles, "unit"
     * their unit. An untagged map uses the given convention ("zyz" or "xyz") and unit. Missing
     * angles are 0; unknown tags are rejected.
     */
    public static Quaternion rotation(GraphValue value, String convention, AngleUnit unit) {
        Map<?, ?> map = map(value, "A rotation must be a map");
        String representation = tag(map, "representation");
        if ("quaternion".equals(representation)) return quaternion(value).normalized();
        String conv = tag(map, "convention");
        if (conv == null && representation != null) conv = switch (representation) {
            case "euler" -> "zyz";
            case "tait_bryan" -> "xyz";
            default -> throw new IllegalArgumentException("Unknown rotation representation: " + representation);
        };
        if (conv == null) conv = convention;
        String unitId = tag(map, "unit");
        if (unitId != null) {
            if (!AngleUnit.optionIds().contains(unitId)) throw new IllegalArgumentException("Unknown angle unit: " + unitId);
            unit = AngleUnit.fromId(unitId);
        }
        List<String> names = switch (conv) {
            case "zyz" -> EULER_NAMES;
            case "xyz" -> TAIT_BRYAN_NAMES;
            default -> throw new IllegalArgumentException("Unknown rotation convention: " + conv);
        };
        Vector3 radians = new Vector3(unit.toRadians(component(map, names.get(0))), unit.toRadians(component(map, names.get(1))), unit.toRadians(component(map, names.get(2))));
        return names == EULER_NAMES ? RotationMath.eulerZyzToQuaternion(radians) : RotationMath.taitBryanXyzToQuaternion(radians);
    }

    private static Map<?, ?> map(GraphValue value, String error) {
        if (value == null || !(value.value() instanceof Map<?, ?> map)) throw new IllegalArgumentException(error);
        return map;
    }

    private static double component(Map<?, ?> map, String key) {
        if (!map.containsKey(key)) return 0;
        GraphValue entry = GraphValue.of(map.get(key));
        if (!"number".equals(entry.type()) || !Double.isFinite(entry.asNumber())) throw new IllegalArgumentException("'" + key + "' must be a finite number");
        return entry.asNumber();
    }

    private static String tag(Map<?, ?> map, String key) {
        if (!map.containsKey(key)) return null;
        return GraphValue.of(map.get(key)).asString().strip().toLowerCase(java.util.Locale.ROOT);
    }
}

/*
 * Exercises AngleConversionNode and UnitConversionNode, mostly through their static execute
 * methods. Each takes formats, or unit-type inputs, plus a map of named GraphValue inputs, and
 * returns a map of outputs that includes a valid flag. map builds a GraphValue map from
 * alternating keys and values in insertion order, and num reads one numeric member. Angle tests
 * cover round trips, tagged maps, gimbal lock and compass lookup. Unit tests cover one working
 * conversion and two refused ones.
 */
package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.graph.math.AngleConversionNode;
import com.solraro.gadgetsandgizmos.lib.graph.math.AngleConversionNode.Format;
import com.solraro.gadgetsandgizmos.lib.graph.math.UnitConversionNode;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The math graph nodes: angle conversion through the rotation maths, and unit conversion. */
class RotationAndUnitNodesTest {
    private static final double EPS = 1e-9;

    private static GraphValue map(Object... entries) {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        // Entries must alternate a String key and its value; an odd count throws
        // ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
        for (int i = 0; i < entries.length; i += 2) map.put((String) entries[i], entries[i + 1]);
        return GraphValue.map(map);
    }

    private static double num(GraphValue map, String key) {
        return map.member(key).asNumber();
    }

    @Test
    void nodeTurnsARotationBetweenItsFormats() {
        var node = AngleConversionNode.node("gadgetsngizmos");
        // A quarter turn about +Y, in degrees, becomes the half-angle quaternion.
        Map<String, GraphValue> out = node.executor().execute(null, Map.of("angle", GraphValue.number(90), "axis", map("x", 0, "y", 1, "z", 0)));
        // Without a configured context the node converts radians to degrees; ask execute for the quaternion.
        assertEquals(90 / Math.PI * 180, out.get("angle").asNumber(), 1e-6);
        GraphValue q = AngleConversionNode.execute(Format.DEGREES, Format.QUATERNION, Map.of("angle", GraphValue.number(90), "axis", map("x", 0, "y", 1, "z", 0))).get("quaternion");
        // Half of 90° is 45°, and sin 45° = cos 45° = √0.5 ≈ 0.7071.
        assertEquals(Math.sqrt(0.5), num(q, "y"), EPS);
        assertEquals(Math.sqrt(0.5), num(q, "w"), EPS);
        assertEquals("quaternion", q.member("representation").asString());

        // Euler ZYZ -> Tait-Bryan XYZ -> Euler ZYZ gives the same angles back.
        var taitBryan = AngleConversionNode.execute(Format.EULER, Format.TAIT_BRYAN, Map.of("euler", map("alpha", 30, "beta", 40, "gamma", 50)));
        assertTrue(taitBryan.get("valid").asBoolean());
        // The tait_bryan map from the first call is fed straight back in.
        var euler = AngleConversionNode.execute(Format.TAIT_BRYAN, Format.EULER, Map.of("tait_bryan", taitBryan.get("tait_bryan")));
        assertEquals(30, euler.get("alpha").asNumber(), 1e-6);
        assertEquals(40, euler.get("beta").asNumber(), 1e-6);
        assertEquals(50, euler.get("gamma").asNumber(), 1e-6);
    }

    @Test
    void taggedMapsWinOverTheSelectedFormatAndBadTagsAreInvalid() {
        // The map says radians, so pi/2 about Z is a quarter turn, not pi/2 degrees.
        var out = AngleConversionNode.execute(Format.EULER, Format.DEGREES, Map.of("euler", map("unit", "radians", "alpha", Math.PI / 2)));
        assertEquals(90, out.get("angle").asNumber(), 1e-6);
        assertEquals(1, num(out.get("axis"), "z"), EPS);
        // A quaternion-tagged map is read as a quaternion even when Euler angles were selected.
        out = AngleConversionNode.execute(Format.EULER, Format.DEGREES, Map.of("euler", map("representation", "quaternion", "x", 1, "w", 1)));
        // (1, 0, 0, 1) normalises to (√0.5, 0, 0, √0.5), whose angle is 2·atan2(1, 1) = 90° about
        // X.
        assertEquals(90, out.get("angle").asNumber(), 1e-6);
        assertEquals(1, num(out.get("axis"), "x"), EPS);

        // An unknown unit, an unknown convention, a non-numeric angle and a zero quaternion each
        // give valid false.
        assertFalse(AngleConversionNode.execute(Format.EULER, Format.DEGREES, Map.of("euler", map("unit", "furlongs"))).get("valid").asBoolean());
        assertFalse(AngleConversionNode.execute(Format.EULER, Format.DEGREES, Map.of("euler", map("convention", "yxy"))).get("valid").asBoolean());
        assertFalse(AngleConversionNode.execute(Format.EULER, Format.DEGREES, Map.of("euler", map("alpha", "ten"))).get("valid").asBoolean());
        assertFalse(AngleConversionNode.execute(Format.QUATERNION, Format.EULER, Map.of("quaternion", map("x", 0, "w", 0))).get("valid").asBoolean());
    }

    @Test
    void gimbalLockKeepsTheRotation() {
        // beta 0 only fixes alpha + gamma; the converter folds it into alpha.
        var out = AngleConversionNode.execute(Format.EULER, Format.EULER, Map.of("euler", map("alpha", 20, "beta", 0, "gamma", 15)));
        // 20 + 15 = 35 degrees of alpha, with gamma left at zero.
        assertEquals(35, out.get("alpha").asNumber(), 1e-6);
        assertEquals(0, out.get("gamma").asNumber(), 1e-6);
        // pitch 90: roll and yaw merge into roll.
        out = AngleConversionNode.execute(Format.TAIT_BRYAN, Format.QUATERNION, Map.of("tait_bryan", map("roll", 10, "pitch", 90, "yaw", 0)));
        // The rotation goes through a quaternion and back to check which Tait-Bryan angles come
        // out.
        var back = AngleConversionNode.execute(Format.QUATERNION, Format.TAIT_BRYAN, Map.of("quaternion", out.get("quaternion")));
        assertEquals(90, back.get("pitch").asNumber(), 1e-4);
        assertEquals(10, back.get("roll").asNumber(), 1e-4);
    }

    @Test
    void cardinalIsTheNearestCompassDirectionAndVerticalHasNone() {
        // Heading 0 is south and +90 is east: -40 is nearest 0, south, and 100 is nearest 90,
        // east.
        assertEquals("south", AngleConversionNode.execute(Format.DEGREES, Format.CARDINAL, Map.of("angle", GraphValue.number(-40))).get("cardinal").asString());
        assertEquals("east", AngleConversionNode.execute(Format.DEGREES, Format.CARDINAL, Map.of("angle", GraphValue.number(100))).get("cardinal").asString());
        // -0.25 turns is -90°, which is west.
        assertEquals("west", AngleConversionNode.execute(Format.TURNS, Format.CARDINAL, Map.of("angle", GraphValue.number(-0.25))).get("cardinal").asString());
        // A pitch of 180 degrees (about Y) turns +Z to -Z: north.
        assertEquals("north", AngleConversionNode.execute(Format.TAIT_BRYAN, Format.CARDINAL, Map.of("tait_bryan", map("pitch", 180))).get("cardinal").asString());
        // Rolling -90 degrees about X points +Z straight up.
        var vertical = AngleConversionNode.execute(Format.TAIT_BRYAN, Format.CARDINAL, Map.of("tait_bryan", map("roll", -90)));
        // Straight up has no compass direction, so valid is false and the cardinal is empty.
        assertFalse(vertical.get("valid").asBoolean());
        assertEquals("", vertical.get("cardinal").asString());
    }

    @Test
    void unitNodeConvertsInsideOneCategoryOnly() {
        var out = UnitConversionNode.execute(Map.of(UnitConversionNode.UNIT_TYPE, GraphValue.string("time"),
            UnitConversionNode.INPUT_UNIT, GraphValue.string("ticks"), UnitConversionNode.OUTPUT_UNIT, GraphValue.string("seconds"),
            "value", GraphValue.number(40)));
        // 40 ticks at 20 per second is 2 seconds.
        assertEquals(2, out.get("value").asNumber(), EPS);
        assertTrue(out.get("valid").asBoolean());

        // Meters are not a time unit, so the result is invalid.
        out = UnitConversionNode.execute(Map.of(UnitConversionNode.UNIT_TYPE, GraphValue.string("time"),
            UnitConversionNode.INPUT_UNIT, GraphValue.string("meters"), "value", GraphValue.number(40)));
        assertFalse(out.get("valid").asBoolean());
        // Power needs PowerGrid, which is not loaded here.
        out = UnitConversionNode.execute(Map.of(UnitConversionNode.UNIT_TYPE, GraphValue.string("power")));
        assertFalse(out.get("valid").asBoolean());
        // An invalid result still reports a value, and it is zero.
        assertEquals(0, out.get("value").asNumber());
    }
}

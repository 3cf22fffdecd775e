package com.solraro.gadgetsandgizmos.lib.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solraro.gadgetsandgizmos.lib.client.render.WaypointSplineEditor;
import com.solraro.gadgetsandgizmos.lib.display.DisplayFrameSchedule;
import com.solraro.gadgetsandgizmos.lib.display.DisplayRasterSize;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The controller-screen frame rules and the waypoint editor's ray picking. */
class ProjectionAndSplineTest {
    @Test
    void aControllerScreenRasterFitsTheBoundAndRedrawsOnlyWhenTheScheduleAllows() {
        // Scaled down keeping the aspect ratio, never up, never below one pixel.
        assertEquals(new DisplayRasterSize(768, 432), DisplayRasterSize.fit(1920, 1080, 768, 512));
        assertEquals(new DisplayRasterSize(683, 512), DisplayRasterSize.fit(800, 600, 768, 512));
        assertEquals(new DisplayRasterSize(300, 200), DisplayRasterSize.fit(300, 200, 768, 512));
        assertEquals(new DisplayRasterSize(1, 512), DisplayRasterSize.fit(2, 5000, 768, 512));
        assertThrows(IllegalArgumentException.class, () -> DisplayRasterSize.fit(0, 10, 768, 512));

        // A finished static frame stays; a new mode or dirty content redraws at once.
        assertFalse(DisplayFrameSchedule.shouldRender(true, false, false, false, 10_000, 1_000, 50));
        assertTrue(DisplayFrameSchedule.shouldRender(true, true, false, false, 1_001, 1_000, 50));
        assertTrue(DisplayFrameSchedule.shouldRender(true, false, true, false, 1_001, 1_000, 50));
        // Live (or captured) and not yet drawn frames redraw every 50 ms.
        assertFalse(DisplayFrameSchedule.shouldRender(true, false, false, true, 1_049, 1_000, 50));
        assertTrue(DisplayFrameSchedule.shouldRender(true, false, false, true, 1_050, 1_000, 50));
        assertFalse(DisplayFrameSchedule.shouldRender(false, false, false, false, 1_020, 1_000, 50));
        assertTrue(DisplayFrameSchedule.shouldRender(false, false, false, false, 1_050, 1_000, 50));
    }

    @Test
    void theEditorPicksWaypointsOverTheCurveAndCurvePointsForAdding() {
        List<String> edits = new ArrayList<>();
        WaypointSplineEditor editor = new WaypointSplineEditor((route, action, index, position) -> edits.add(action + " " + index));
        UUID id = UUID.randomUUID();
        editor.setRoutes(List.of(new WaypointSplineEditor.Route(id,
                List.of(Vec3.ZERO, new Vec3(10, 0, 0), new Vec3(20, 0, 0)), null)));
        Vec3 forward = new Vec3(0, 0, 1);

        // Through a waypoint the curve is hit too, at the same depth: the waypoint wins.
        WaypointSplineEditor.Selection waypoint = editor.pick(new Vec3(10, 0.2, -5), forward, false);
        assertNotNull(waypoint);
        assertEquals(1, waypoint.waypointIndex());
        assertEquals(-1, waypoint.segmentIndex());
        assertEquals(new Vec3(10, 0, 0), waypoint.position());
        assertEquals(5.0, waypoint.rayDistance(), 1.0e-9);

        // Between waypoints only the curve is near: its segment and the curve point are picked.
        WaypointSplineEditor.Selection curve = editor.pick(new Vec3(5, 0.1, -5), forward, false);
        assertNotNull(curve);
        assertEquals(0, curve.segmentIndex());
        assertEquals(-1, curve.waypointIndex());
        assertEquals(5.0, curve.position().x, 0.2);
        assertEquals(0.0, curve.position().z, 0.01);
        assertEquals(5.0, curve.rayDistance(), 0.01);

        // Too far beside the curve, behind the eye, or beyond the 128-block reach: nothing.
        assertNull(editor.pick(new Vec3(5, 1, -5), forward, false));
        assertNull(editor.pick(new Vec3(5, 0, -5), forward.scale(-1), false));
        assertNull(editor.pick(new Vec3(5, 0, -200), forward, false));
        assertTrue(edits.isEmpty());
    }
}

/*
 * Tests ViewRefreshBudget, ViewRefreshSchedule and WaypointSplineData. ViewRefreshBudget turns the
 * measured frame time into how many view captures a frame may run. ViewRefreshSchedule tracks one
 * view's next capture deadline. WaypointSplineData encodes points and reads them back up to a
 * limit. All times are nanoseconds, built from MS.
 */
package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solraro.gadgetsandgizmos.lib.navigation.WaypointSplineData;
import com.solraro.gadgetsandgizmos.lib.view.ViewRefreshBudget;
import com.solraro.gadgetsandgizmos.lib.view.ViewRefreshSchedule;
import java.util.List;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** View capture pacing and the waypoint spline codec. */
class ViewAndNavigationTest {
    /**
     * One millisecond in nanoseconds.
     */
    private static final long MS = 1_000_000L;

    @Test
    void capturesPerFrameFollowTheMeasuredFrameTime() {
        ViewRefreshBudget budget = new ViewRefreshBudget();
        // No sample yet: 60 fps is assumed, 10 sources at 20 Hz need 4 captures this frame.
        assertEquals(4, budget.allowance(1_000 * MS, 10, 20));
        // 50 ms frames: every source is due each frame, capped at the source count.
        assertEquals(10, budget.allowance(1_050 * MS, 10, 20));
        // A pause longer than a second is not sampled.
        assertEquals(10, budget.allowance(5_000 * MS, 10, 20));
        // A rate of 0 still lets a single source capture once.
        assertEquals(1, budget.allowance(5_001 * MS, 1, 0));
        // With no sources, nothing is allowed.
        assertEquals(0, budget.allowance(5_002 * MS, 0, 20));
    }

    @Test
    void scheduleSkipsMissedIntervalsAndRestartsOnARateChange() {
        ViewRefreshSchedule schedule = new ViewRefreshSchedule();
        // A new schedule is ready at once.
        assertTrue(schedule.ready(100 * MS, 20));
        schedule.captured(100 * MS);
        // At 20 Hz the interval is 50 ms, so 100 + 50 = 150.
        assertEquals(150 * MS, schedule.deadline());
        assertFalse(schedule.ready(120 * MS, 20));
        // Captured late at 230: the missed 150 and 200 are skipped, and the next deadline is the
        // first grid point after 230, which is 250, not 230 + 50.
        schedule.captured(230 * MS);
        assertEquals(250 * MS, schedule.deadline());
        // A capture reported at rate 0 leaves the deadline as it was.
        schedule.captured(230 * MS, 0);
        assertEquals(250 * MS, schedule.deadline());
        // Asked at 10 Hz, a different rate from the 20 Hz in use, the schedule restarts and is
        // ready at once, before 250.
        assertTrue(schedule.ready(231 * MS, 10));
    }

    @Test
    void splinePointsReadBackUpToTheLimit() {
        List<Vec3> points = List.of(new Vec3(1, 2, 3), new Vec3(-4.5, 0, 9), new Vec3(0, 64, 0));
        assertEquals(points, WaypointSplineData.readPoints(WaypointSplineData.points(points), 10));
        // A limit of 2 keeps only the first two points.
        assertEquals(points.subList(0, 2), WaypointSplineData.readPoints(WaypointSplineData.points(points), 2));
        // A negative limit reads nothing.
        assertEquals(List.of(), WaypointSplineData.readPoints(WaypointSplineData.points(points), -1));
    }
}

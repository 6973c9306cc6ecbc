package com.cyridor.dispatch.track;

import static org.junit.Assert.assertEquals;

import com.cyridor.common.data.workshift.TraceData;
import com.cyridor.devicetracker.datatypes.MicroLatLng;

import org.junit.Test;

public class RouteTrackerTest {

    @Test
    public void keepsPointsPastBothThresholdsAndEncodesDeltas() {
        // A point is kept only when it has passed both the distance and the time threshold since
        // the last kept point. The first point is measured from (0,0).
        RouteTracker t = new RouteTracker();
        t.addPoint(new MicroLatLng(0, 1000), 10);   // 111 m from (0,0), 10 units: kept
        t.addPoint(new MicroLatLng(0, 1300), 20);   // 33 m: skipped
        t.addPoint(new MicroLatLng(0, 2000), 13);   // 3 units: skipped
        t.addPoint(new MicroLatLng(-1000, 1000), 30); // 111 m west of the kept one: kept
        TraceData.RouteSegment s = t.toRouteSegment();
        // deltas at a tenth: (0, +100), then (-100, 0); time deltas 10 and 20
        assertEquals("?gEfE?", s.pts);
        assertEquals("IS", s.tdlt);

        // After reset the segment has no points.
        t.reset();
        assertEquals("", t.toRouteSegment().pts);

        // What a tenth drops carries to the next delta: 1005, 2010, 3015 give 100, 101, 100.
        for (int k = 1; k <= 3; k++) {
            t.addPoint(new MicroLatLng(0, 1005 * k), 10 * k);
        }
        assertEquals("?gE?iE?gE", t.toRouteSegment().pts);
    }
}

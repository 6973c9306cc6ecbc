package com.cyridor.common.data.workshift;

/**
 * Recorded movement of a work shift.
 */
public class TraceData {

    /**
     * One stretch of route: polyline-encoded coordinate deltas and the matching time deltas.
     */
    public static class RouteSegment {
        public String pts;
        /**
         * This holds the time deltas that match pts, entry for entry.
         */
        public String tdlt;
    }
}

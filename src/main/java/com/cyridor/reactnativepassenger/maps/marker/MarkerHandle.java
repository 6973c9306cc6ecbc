/*
 * Defines the marker the managers drive: they read and write its MarkerState, a position with an
 * integer bearing, and find it by id or title.
 */
package com.cyridor.reactnativepassenger.maps.marker;

import com.cyridor.devicetracker.datatypes.MicroLatLng;

public interface MarkerHandle {
    class MarkerState {
        public MicroLatLng position;
        public int bearing;

        /**
         * Builds a new MicroLatLng so later edits to the copy's position leave the source
         * unchanged.
         */
        public MarkerState(MarkerState drawnState) {
            bearing = drawnState.bearing;
            position = new MicroLatLng(drawnState.position.lon, drawnState.position.lat);
        }

        public MarkerState(int bearing, MicroLatLng position) {
            this.bearing = bearing;
            this.position = position;
        }

        @Override
        public boolean equals(Object o) {
            // Bearing and both coordinates must match exactly; otherwise identity decides.
            return ((o instanceof MarkerState)
                    && ((MarkerState) o).bearing == bearing
                    && ((MarkerState) o).position.lat == position.lat &&
                    ((MarkerState) o).position.lon == position.lon) || super.equals(o);
        }
    }

    String getId();

    String getTitle();

    // called when the tracked position is no longer reported
    void remove();

    void setState(MarkerState state);

    MarkerState getState();
}

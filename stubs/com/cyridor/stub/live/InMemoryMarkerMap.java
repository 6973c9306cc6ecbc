// Stand-in for the map that renders markers (markermap.MarkerMap): keeps the markers it is given in
// memory, with the position, bearing, icon, visibility, title and anchor last set on each.
package com.cyridor.stub.live;

import android.graphics.Bitmap;

import com.cyridor.devicetracker.datatypes.GeoPoint;
import com.cyridor.reactnativepassenger.maps.marker.NativeMarker;

import java.util.ArrayList;
import java.util.List;

import markermap.MarkerMap;

public class InMemoryMarkerMap implements MarkerMap {

    public class Marker implements NativeMarker {
        public final String id;
        public volatile double lat;
        public volatile double lon;
        public volatile float bearing;
        public volatile Bitmap icon;
        public volatile boolean visible = true;
        public volatile String title;
        public volatile float anchorX;
        public volatile float anchorY;

        Marker(String id, double lat, double lon) {
            this.id = id;
            this.lat = lat;
            this.lon = lon;
        }

        @Override
        public void setPosition(GeoPoint l) {
            lat = l.lat;
            lon = l.lon;
        }

        @Override
        public void setIcon(Bitmap bm) {
            icon = bm;
        }

        @Override
        public void setBearing(float bearing) {
            this.bearing = bearing;
        }

        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        @Override
        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public void setAnchor(float x, float y) {
            anchorX = x;
            anchorY = y;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public void remove() {
            synchronized (markers) {
                markers.remove(this);
            }
        }
    }

    private final List<Marker> markers = new ArrayList<>();
    private int next;

    @Override
    public NativeMarker addMarker(double lat, double lon) {
        synchronized (markers) {
            Marker m = new Marker("m" + next++, lat, lon);
            markers.add(m);
            return m;
        }
    }

    /** The markers on the map, oldest first. */
    public List<Marker> markers() {
        synchronized (markers) {
            return new ArrayList<>(markers);
        }
    }
}

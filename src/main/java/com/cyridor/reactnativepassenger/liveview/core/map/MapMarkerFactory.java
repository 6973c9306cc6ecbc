/*
 * Creates map markers for tracked positions. Each handle is returned at once, and its native
 * marker is built later through the handler. A handle starts with a state taken from the tracked
 * position. setState stores a new state and applies position, bearing and icon to the native
 * marker, skipping values that have not changed. Until the native marker exists, updates are only
 * stored. The marker stays hidden until the bitmap provider returns a non-null icon, and that icon
 * is requested again on every update.
 */
package com.cyridor.reactnativepassenger.liveview.core.map;

import android.graphics.Bitmap;
import android.os.Handler;

import com.cyridor.devicetracker.datatypes.GeoPoint;
import com.cyridor.devicetracker.datatypes.MicroLatLng;
import com.cyridor.reactnativepassenger.maps.marker.BitmapProvider;
import com.cyridor.reactnativepassenger.maps.marker.MarkerFactory;
import com.cyridor.reactnativepassenger.maps.marker.MarkerHandle;
import com.cyridor.reactnativepassenger.maps.marker.NativeMarker;
import com.cyridor.reactnativepassenger.maps.marker.TrackedPosition;

import markermap.MarkerMap;

public class MapMarkerFactory implements MarkerFactory {

    final MarkerMap map;
    final BitmapProvider iconProvider;
    /**
     * Native marker creation and remove() both go through this handler's queue.
     */
    final Handler handler;

    public MapMarkerFactory(MarkerMap map, BitmapProvider iconProvider, Handler handler) {
        this.map = map;
        this.iconProvider = iconProvider;
        this.handler = handler;
    }

    @Override
    public MarkerHandle createMarker(TrackedPosition tracked) {
        MapMarker tracker = new MapMarker(tracked);

        // Make sure this runs on the UI
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Reads the handle's state when the post runs, so a setState call made before then
                // already decides where the new marker appears.
                GeoPoint pos = tracker.state.position.toGeoPoint();
                NativeMarker nativeMarker = map.addMarker(pos.lat, pos.lon);
                nativeMarker.setVisible(false);
                nativeMarker.setAnchor(0.5f, 0.5f);
                // Until this assignment runs, updateMarker and setBitmap return early. The next
                // setState then applies position, bearing and icon.
                tracker.marker = nativeMarker;
            }
        });

        return tracker;
    }

    public class MapMarker implements MarkerHandle {
        private MarkerState state;
        /**
         * The state last applied to the native marker. It is null until the first apply.
         */
        private MarkerState lastState;
        private NativeMarker marker;
        private final String markerId;
        private Bitmap icon;

        public MapMarker(TrackedPosition tracked) {
            // Fixed at creation. This is the id the bitmap provider is asked with.
            markerId = tracked.getId();
            state = new MarkerState(tracked.getBearing(), new MicroLatLng(tracked.getLongitude(), tracked.getLatitude()));
        }

        @Override
        public void setState(MarkerState newState) {
            state = newState;

            // Takes effect at once only if the native marker exists. Otherwise the state is kept
            // for the creation post or a later call.
            updateMarker();
        }

        @Override
        public MarkerState getState() {
            return state;
        }

        @Override
        public void remove() {
            // Make sure this runs on the UI
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (marker != null) {
                        marker.remove();
                    }
                    marker = null;
                }
            });
        }

        @Override
        public String getTitle() {
            // Throws if called before the posted creation runs or after remove.
            return marker.getId();
        }

        @Override
        public String getId() {
            return markerId;
        }

        public Bitmap getBitmap() {
            return icon;
        }

        public void removeNativeMarker() {
            // Unlike remove(), this runs on the calling thread and keeps the reference.
            if (marker != null) {
                marker.remove();
            }
        }

        public void updateMarker() {

            if (marker == null) {
                return;
            }

            // Fetch icon if not available
            if (icon == null) {
                // The provider may return null while the image is still loading. setBitmap then
                // leaves icon null, so each later update asks again.
                setBitmap(iconProvider.getBitmap(markerId));
            }

            // Update if necessary
            if (lastState == null || !lastState.equals(state)) {
                GeoPoint pos = state.position.toGeoPoint();

                // Update position if necessary
                if (lastState != null && (lastState.position.lat != state.position.lat ||
                        lastState.position.lon != state.position.lon)) {
                    marker.setPosition(pos);
                } else if (lastState == null) {
                    marker.setPosition(pos);
                }

                // Update bearing if necessary
                if (lastState == null || lastState.bearing != state.bearing) {
                    marker.setBearing(state.bearing);
                }

                // Recorded as a new MarkerState built from state. It is the baseline for the next
                // call's comparisons.
                lastState = new MarkerState(state);
            }
        }

        public void setBitmap(Bitmap bitmap) {
            if (marker == null) {
                return;
            }

            // Update if necessary
            if (icon == null || icon != bitmap) {
                this.icon = bitmap;

                if (bitmap != null) {
                    marker.setIcon(bitmap);
                    marker.setVisible(true);
                }
            }

            icon = bitmap;
        }

    }
}

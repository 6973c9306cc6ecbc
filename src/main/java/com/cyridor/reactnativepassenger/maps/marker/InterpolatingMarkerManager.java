/*
 * Animates each marker between reported positions. On each onUpdate a track takes its oldest
 * sample as the start and the next one as the target. It then moves linearly in position, and with
 * ease-in-out in bearing, over the same time the two reports were apart, before shifting to the
 * next pair. A jump over 500 m or a start older than 15 s snaps to the target instead.
 */
package com.cyridor.reactnativepassenger.maps.marker;

import android.os.Handler;

import com.cyridor.devicetracker.datatypes.GeoPoint;
import com.cyridor.devicetracker.datatypes.MicroLatLng;

import java.util.Collection;
import java.util.List;

public class InterpolatingMarkerManager extends BaseMarkerManager {
    private interface Interpolator {
        class LinearInterpolator implements Interpolator {
            public LinearInterpolator() {

            }

            @Override
            public GeoPoint interpolate(float ratio, GeoPoint from, GeoPoint to) {
                double tLat = (to.lat - from.lat) * ratio + from.lat;
                double lonDiff = to.lon - from.lon;
                // take the short way across the antimeridian
                double tLng = (Math.abs(lonDiff) > 180.0f ? lonDiff - Math.signum(lonDiff) * 360.0f : lonDiff)
                        * ratio + from.lon;

                return new GeoPoint(tLng, tLat);
            }
        }

        GeoPoint interpolate(float ratio, GeoPoint from, GeoPoint to);
    }

    private Interpolator interpolator = new Interpolator.LinearInterpolator();

    public InterpolatingMarkerManager(MarkerFactory markerFactory, int updateRate, Handler handler) {
        super(markerFactory, updateRate, handler);
    }

    /**
     * Initial great-circle bearing in degrees clockwise from north, shifted into 0 to 360; from
     * (0,0) to (0,1) y is sin 1° and x is 0, so the result is 90.
     */
    protected static double bearingBetween(double latitude1, double longitude1, double latitude2,
                                           double longitude2) {

        double Phi1 = Math.toRadians(latitude1);
        double Phi2 = Math.toRadians(latitude2);
        double DeltaLongitude = Math.toRadians(longitude2 - longitude1);

        double y = Math.sin(DeltaLongitude) * Math.cos(Phi2);
        double x = Math.cos(Phi1) * Math.sin(Phi2) - Math.sin(Phi1) * Math.cos(Phi2)
                * Math.cos(DeltaLongitude);
        double theta = Math.atan2(y, x);

        return (Math.toDegrees(theta) + 360) % 360;
    }

    private void advanceTrack(MarkerTrack track) {
        List<Sample> samples = track.samples;

        if (samples.size() > 0) {
            // The first sample only becomes the start; nothing moves on this tick.
            if (track.first == null) {
                track.first = samples.get(0);
                return;
            } else if (track.second == null && samples.size() > 1) {
                track.second = samples.get(1);
                GeoPoint gp1 = track.first.state.position.toGeoPoint();
                GeoPoint gp2 = track.second.state.position.toGeoPoint();
                track.second.state.bearing = (int) bearingBetween(gp1.lat, gp1.lon, gp2.lat, gp2.lon);
                track.lastChange = System.currentTimeMillis();
            }
        }
        if (track.first != null && track.second != null) {
            // Progress is elapsed time over the gap between the two reports: reports 2000 ms apart
            // with 500 ms passed give 0.25; a gap of zero or less goes straight to the else
            // branch.
            long total = track.second.time - track.first.time;
            long passed = System.currentTimeMillis() - track.lastChange;

            boolean distanceFar = distanceMeters(track.first.state.position.toGeoPoint(), track.second.state.position.toGeoPoint()) > 500.0f;
            boolean lastTooLate = (System.currentTimeMillis() - track.first.time) > 15000;

            if (passed < total && !lastTooLate && !distanceFar) {
                float percent = (float) passed / (float) total;
                float rot = easeInOut(percent);
                // Copies the drawn state so only bearing and position change.
                MarkerHandle.MarkerState state = new MarkerHandle.MarkerState(track.marker.getState());
                state.bearing = (int) lerpAngle(rot, track.first.state.bearing, track.second.state.bearing);
                GeoPoint interpolated = interpolator.interpolate(percent, track.first.state.position.toGeoPoint(), track.second.state.position.toGeoPoint());
                state.position = new MicroLatLng(interpolated.lon, interpolated.lat);
                track.state = state;
            } else {
                // A normal finish keeps the last interpolated state; only a far or stale pair
                // snaps to the target.
                if (lastTooLate || distanceFar)
                    track.state = track.second.state;
                track.first = track.second;
                // Dropping index 0 makes the old target samples[0], so the next tick picks
                // samples[1] as the new target.
                samples.remove(0);
                track.second = null;

            }
        }
    }

    @Override
    public void onUpdate(Collection<MarkerTrack> tracks) {
        for (MarkerTrack track : tracks) {
            advanceTrack(track);
        }
    }

    /**
     * Quadratic ease: 0.25 gives 0.125, 0.5 gives 0.5 and 0.75 gives 0.875.
     */
    public float easeInOut(double k) {
        return (float) (k < 0.5 ? 2.0 * k * k : 1.0 - Math.pow(k * -2.0 + 2.0, 2.0) / 2.0);
    }

    /**
     * Turns the short way round: start 350 and stop 10 give diff 20, and start 10 and stop 350
     * give diff -20, so at rot 0.5 both return 0.
     */
    private static float lerpAngle(float rot, float start, float stop) {
        float mod = 360.0F;
        float diff = (stop - start + mod) % mod;
        float dir = (diff > 180.0F ? -1 : 1);
        if (!(dir > 0.0F)) {
            diff -= 360;
        }
        return (start + rot * diff + mod) % mod;
    }

}

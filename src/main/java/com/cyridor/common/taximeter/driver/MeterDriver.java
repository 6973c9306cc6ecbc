/*
 * Advances a taximeter on each tick from a clock and location source. tick measures distance from
 * the last accepted moving fix and decides whether the sample counts as moving or as a timed
 * traffic update. It adds distance and time to the primary listener's state timers, notifying that
 * listener while in run state and the secondary one while waiting. Samples and totals persist
 * between ticks, so each tick depends on those before it.
 */
package com.cyridor.common.taximeter.driver;

import com.cyridor.common.taximeter.core.MeterListener;
import com.cyridor.common.taximeter.core.TaximeterState;
import com.cyridor.devicetracker.datatypes.GeoPoint;
import com.cyridor.geo.GeoMath;

public class MeterDriver implements MeterTicker {
    public static class LocationFix {
        public GeoPoint point;
        public double accuracy;
        public long time;
        public boolean valid;
    }

    public interface LocationSource {
        public long getTime();

        public LocationFix getLocation();
    }

    public static class MeterConfig {
        /**
         * A plain MeterConfig has no distance threshold and minTime 1000; maxDistance 0 disables
         * the jump cap.
         */
        long minDistance = 0;
        long maxDistance = 0;
        long minTime = 1000;
    }


    static class MeterSamples {
        MeterSample last = new MeterSample();
        MeterSample lastMoving = new MeterSample();
        boolean running;
    }

    public static class MeterSample {
        public long time;
        LocationFix location;
    }


    public static class MeterTotals {
        public long totalDistance;
        public long movingDistance;
        public long updateCount = 0;
        public long movingCount = 0;
        public long trafficCount = 0;
    }

    /**
     * Shared by every driver built with the three-argument constructor.
     */
    static MeterConfig DEFAULT_CONFIG;

    static {
        DEFAULT_CONFIG = new MeterConfig();
        DEFAULT_CONFIG.minDistance = 75000;
        DEFAULT_CONFIG.maxDistance = 0;
        DEFAULT_CONFIG.minTime = 10000;
    }

    final MeterSamples samples = new MeterSamples();
    final MeterTotals totals = new MeterTotals();
    final MeterConfig config;
    final LocationSource clock;
    final MeterListener primaryListener;
    final MeterListener secondaryListener;

    public MeterDriver(LocationSource clock, MeterListener listener, MeterListener secondaryListener) {
        this.config = DEFAULT_CONFIG;
        this.clock = clock;
        this.primaryListener = listener;
        this.secondaryListener = secondaryListener;
    }

    public MeterDriver(MeterConfig config, LocationSource clock, MeterListener primaryListener, MeterListener secondaryListener) {
        this.config = config;
        this.clock = clock;
        this.primaryListener = primaryListener;
        this.secondaryListener = secondaryListener;
    }

    @Override
    public void tick() {
        final long ts = clock.getTime();
        final LocationFix now = clock.getLocation();

        // true when there is no moving sample yet or at least minTime has passed since it
        final long traffic_dt = samples.lastMoving.time > 0 ? Math.max(ts - samples.lastMoving.time, 0) : 0;
        final boolean is_traffic = samples.lastMoving.time > 0 ? traffic_dt >= config.minTime : true;

        // ********************* Get distance
        long odom = 0;
        boolean is_moving = false;

        if (now != null && now.valid) {
            if (samples.lastMoving.location != null && samples.lastMoving.location.valid) {
                long dist = (long) (1000.0 * GeoMath.geodesicDistance(samples.lastMoving.location.point, now.point));
                if (dist >= config.minDistance) {
                    // Each span from the last accepted fix is counted once, as the fix then
                    // becomes the reference.
                    totals.totalDistance += dist;
                    // A jump of at least maxDistance adds to totalDistance only: the reference
                    // moves to the new fix, but no odometer distance is charged.
                    if ((config.maxDistance > 0) && (dist >= config.maxDistance)) {
                        samples.lastMoving.location = now;
                    } else {
                        is_moving = true;
                        odom = dist;
                        totals.movingDistance += dist;
                    }
                }
            } else {
                // With no valid reference yet, the fix counts as moving with zero distance, so it
                // becomes the first reference.
                odom = 0;
                is_moving = true;
            }

        }

        final TaximeterState state = primaryListener.getState();
        final TaximeterState.StateTimer drive = state.driveTimers.get(state.drive);

        // ********************* Update state
        boolean first_moving = (!samples.running && state.drive == TaximeterState.DriveState.run);

        if (first_moving || is_moving || is_traffic) {
            // Resetting this restarts the traffic interval, so without movement a traffic update
            // fires about every minTime.
            samples.lastMoving.time = ts;
            if (is_traffic) {
                totals.trafficCount += 1;

            }
            if (is_moving) {
                samples.lastMoving.location = now;
                totals.movingCount += 1;
                drive.distance += odom;
                state.totals.distance += odom;


            }

            if (state.drive == TaximeterState.DriveState.run) {
                samples.running = true;
                // Pure traffic updates arrive with odom 0.
                primaryListener.update(odom, traffic_dt, ts);
            }
            totals.updateCount += 1;
        }


        // Counts every tick regardless of movement, so drive timers gain time continuously while
        // distance grows only on moving samples.
        final long delta_dt = samples.last.time > 0 ? Math.max(ts - samples.last.time, 0) : 0;

        if (samples.last.time > 0) {
            drive.duration += delta_dt;
            drive.extend(ts);
            state.totals.duration += delta_dt;
        }

        // The secondary listener is optional and receives per-tick time, not traffic time.
        if (state.drive == TaximeterState.DriveState.wait && secondaryListener != null) {
            secondaryListener.update(odom, delta_dt, ts);
        }


        samples.last.time = ts;
        samples.last.location = now;


    }
}

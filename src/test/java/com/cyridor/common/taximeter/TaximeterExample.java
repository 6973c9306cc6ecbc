/*
 * Drives a MeteredFareTracker and a WaitFareModel together through a MeterDriver fed by a location
 * source the test moves. There are nine fixes 15 s apart, stepping north by varying amounts, some
 * of them zero, then ten wait ticks. Time and latitude are fields the anonymous source reads, so
 * each loop step updates them before driver.tick(). Fares are in thousandths of a currency unit.
 * The test asserts that the run fare never falls, that the trip costs more than the 3500 flag
 * drop, and that waiting adds to it.
 */
package com.cyridor.common.taximeter;

import static org.junit.Assert.assertTrue;

import com.cyridor.common.data.tariff.formula.StandardMeteredFormula;
import com.cyridor.common.data.tariff.formula.StandardWaitFormula;
import com.cyridor.common.data.tariff.formula.components.DistanceRate;
import com.cyridor.common.taximeter.core.TaximeterState;
import com.cyridor.common.taximeter.core.TaximeterState.DriveState;
import com.cyridor.common.taximeter.driver.MeterDriver;
import com.cyridor.common.taximeter.model.MeteredFareTracker;
import com.cyridor.common.taximeter.model.WaitFareModel;
import com.cyridor.common.taximeter.util.TaximeterReport;
import com.cyridor.devicetracker.datatypes.GeoPoint;

import org.junit.Test;

/** A metered trip of GPS fixes, some standing in traffic, then a wait; prints the fare and both reports. */
public class TaximeterExample {
    long time;
    double lat = 48.1;

    @Test
    public void tripAndWait() {
        StandardMeteredFormula f = new StandardMeteredFormula();
        f.mInitialDistance = 1000;              // flag drop 3.50 covers 1 km
        f.mInitialPrice = 3.5f;
        f.mDistanceRates.add(rate(500, 2f, 200)); // then 2.00 per 200 m for 500 m
        f.mDistanceRates.add(rate(0, 1f, 100));   // then 1.00 per 100 m
        f.mWaitRate.mRate = 0.5f;               // 0.50 per minute: time in traffic counts as distance
        f.mWaitRate.mPerTime = 60;
        f.mTimeRate.mRate = 0.25f;              // 0.25 per minute of driving
        f.mTimeRate.mPerTime = 60;
        StandardWaitFormula wf = new StandardWaitFormula();
        wf.mDelay = 60;
        wf.mWaitRate.mRate = 0.5f;
        wf.mWaitRate.mPerTime = 60;

        TaximeterState state = new TaximeterState();
        MeteredFareTracker tracker = new MeteredFareTracker(state, f);
        WaitFareModel wait = new WaitFareModel(state, wf);
        MeterDriver.LocationSource source = new MeterDriver.LocationSource() {
            public long getTime() { return time; }

            public MeterDriver.LocationFix getLocation() {
                MeterDriver.LocationFix fix = new MeterDriver.LocationFix();
                // Longitude stays at 11.5, so the distance between fixes comes only from the
                // latitude steps.
                fix.point = new GeoPoint(11.5, lat);
                fix.time = time;
                fix.valid = true;
                return fix;
            }
        };
        MeterDriver driver = new MeterDriver(source, tracker, wait);

        state.drive = DriveState.run;
        long last = -1;
        // Steps are degrees of latitude, e.g. 0.002 is roughly 222 m; the zero steps are ticks
        // spent standing.
        double[] steps = {0, 0.002, 0.002, 0.003, 0, 0, 0.002, 0.004, 0.001};
        for (double step : steps) {
            time += 15_000;
            lat += step;
            driver.tick();
            long fare = fare(state);
            System.out.printf("t=%3d s  distance %8s m  fare %6s%n", time / 1000,
                    TaximeterReport.formatMilli(state.totals.distance), TaximeterReport.formatMilli(fare));
            // Starting from -1 lets the first fare pass; after that each tick's fare must be at
            // least the previous one.
            assertTrue(fare >= last);
            last = fare;
        }
        long tripFare = last;
        TaximeterReport.printRunReport("Run", state);

        state.drive = DriveState.wait;
        // The wait start is set one tick ahead, so the first wait tick lands on it.
        wait.setWaitStart(time + 15_000);
        for (int i = 0; i < 10; i++) {
            time += 15_000;
            driver.tick();
            System.out.printf("t=%3d s  waiting  fare %6s%n", time / 1000, TaximeterReport.formatMilli(fare(state)));
        }
        TaximeterReport.printWaitReport("Wait", state);
        // A trip above 3500 means distance past the first kilometre was billed, and the wait must
        // raise the total above the trip fare.
        assertTrue(tripFare > 3500 && fare(state) > tripFare);
    }

    static long fare(TaximeterState s) {
        // The fare is the sum of the last values of the run timer and the wait timer.
        return s.driveTimers.get(DriveState.run).lastValue + s.driveTimers.get(DriveState.wait).lastValue;
    }

    /**
     * Builds a rate of price per perDistance metres for forDistance metres, e.g. rate(500, 2f,
     * 200) is 2.00 per 200 m for 500 m.
     */
    static DistanceRate rate(float forDistance, float price, float perDistance) {
        DistanceRate r = new DistanceRate();
        r.mForDistance = forDistance;
        r.mRate = price;
        r.mPerDistance = perDistance;
        return r;
    }
}

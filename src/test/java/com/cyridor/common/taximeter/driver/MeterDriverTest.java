/*
 * Tests MeterDriver feeding a MeteredFareTracker and a WaitFareModel from a Source the test sets
 * by hand before each tick. The first test bills a trip of 0.02° of latitude, then a wait, and
 * checks how the wait splits into initial, free and paid phases and how the report line reads. The
 * second checks that a MeterConfig skips a jump beyond maxDistance and merges fixes closer than
 * minDistance. Expected distances come from mm, so they follow GeoMath's geodesic distance and are
 * not hand-computed figures.
 */
package com.cyridor.common.taximeter.driver;

import static org.junit.Assert.assertEquals;

import com.cyridor.common.data.tariff.formula.StandardWaitFormula;
import com.cyridor.common.taximeter.core.TaximeterState;
import com.cyridor.common.taximeter.core.TaximeterState.DriveState;
import com.cyridor.common.taximeter.core.TaximeterState.PaymentPhase;
import com.cyridor.common.taximeter.model.FareModelsTest;
import com.cyridor.common.taximeter.model.MeteredFareTracker;
import com.cyridor.common.taximeter.model.WaitFareModel;
import com.cyridor.common.taximeter.util.TaximeterReport;
import com.cyridor.devicetracker.datatypes.GeoPoint;
import com.cyridor.geo.GeoMath;

import org.junit.Test;

public class MeterDriverTest {
    /** A clock and location source that the test moves by hand. */
    static class Source implements MeterDriver.LocationSource {
        long time;
        MeterDriver.LocationFix fix;

        void at(long t, double lat) {
            time = t;
            fix = new MeterDriver.LocationFix();
            fix.point = new GeoPoint(0, lat);
            fix.time = t;
            fix.valid = true;
        }

        public long getTime() { return time; }

        public MeterDriver.LocationFix getLocation() { return fix; }
    }

    final Source src = new Source();
    final TaximeterState state = new TaximeterState();
    final MeteredFareTracker tracker = new MeteredFareTracker(state, FareModelsTest.formula(0));

    void tick(MeterDriver d, long t, double lat) {
        src.at(t, lat);
        d.tick();
    }

    /**
     * Geodesic metres times 1000, truncated, in the units the timers keep their distance in.
     */
    static long mm(double lat0, double lat1) {
        return (long) (1000.0 * GeoMath.geodesicDistance(new GeoPoint(0, lat0), new GeoPoint(0, lat1)));
    }

    @Test
    public void tripThenWaitIsBilled() {
        StandardWaitFormula wf = new StandardWaitFormula();
        wf.mDelay = 60;
        wf.mWaitRate.mRate = 0.5f;
        wf.mWaitRate.mPerTime = 60;
        WaitFareModel wait = new WaitFareModel(state, wf);
        MeterDriver d = new MeterDriver(src, tracker, wait);

        state.drive = DriveState.run;
        tick(d, 1000, 0);
        // Fixes 10 s apart, each 0.01° further north, about 1.1 km per step.
        tick(d, 11_000, 0.01);
        tick(d, 21_000, 0.02);
        TaximeterState.StateTimer run = state.driveTimers.get(DriveState.run);
        assertEquals(mm(0, 0.01) + mm(0.01, 0.02), run.distance);
        // 2211.5 m: flag 3.5, 1000..1500 m 5.0, then 8 started steps of 1.0
        assertEquals(16_500, run.lastValue);

        state.drive = DriveState.wait;
        wait.setWaitStart(31_000);
        // Wait ticks fall at 31, 61, 91 and 121 s, after the last run tick at 21 s.
        for (long t = 31_000; t <= 121_000; t += 30_000) tick(d, t, 0.02);
        // The three phases add up to the 100 s from 21 s to 121 s: initial 21 to 31 s, free 31 to
        // 91 s for the 60 s delay, and paid 91 to 121 s.
        assertEquals(10_000, state.paymentTimers.get(PaymentPhase.initial).duration);
        assertEquals(60_000, state.paymentTimers.get(PaymentPhase.free).duration);
        assertEquals(30_000, state.paymentTimers.get(PaymentPhase.paid).duration);
        assertEquals("90 s, the free minute included", 750, state.driveTimers.get(DriveState.wait).lastValue);
        assertEquals(100_000, state.driveTimers.get(DriveState.wait).duration);
        // The wait ticks leave the run fare unchanged because the drive state is wait.
        assertEquals(16_500, run.lastValue);
        assertEquals("paid      :       0.00 m,      30.00 s, fare:       0.75",
                TaximeterReport.formatLine("paid", state.paymentTimers.get(PaymentPhase.paid)));
    }

    @Test
    public void jumpPastMaxDistanceIsNotBilled() {
        MeterDriver.MeterConfig c = new MeterDriver.MeterConfig();
        // With mm's units, minDistance is 75 m and maxDistance 5 km; no wait model is given.
        c.minDistance = 75_000;
        c.maxDistance = 5_000_000;
        c.minTime = 10_000;
        MeterDriver d = new MeterDriver(c, src, tracker, null);
        state.drive = DriveState.run;
        tick(d, 1000, 0);
        // A jump of 0.1°, about 11 km, exceeds maxDistance, so it is not billed and the later
        // distances are counted from 0.1.
        tick(d, 11_000, 0.1);
        tick(d, 21_000, 0.101);
        tick(d, 22_000, 0.1015); // under minDistance: accumulates from the last accepted fix
        tick(d, 31_000, 0.102);
        assertEquals(mm(0.1, 0.101) + mm(0.101, 0.102), state.driveTimers.get(DriveState.run).distance);
        // About 222 m stays inside the initial distance of the formula, so only the flag drop of
        // 3500 is charged.
        assertEquals("flag only", 3500, state.driveTimers.get(DriveState.run).lastValue);
    }
}

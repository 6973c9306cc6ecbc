/*
 * Checks two fare calculators against the tariff built by formula. MeteredFareTracker bills
 * distance steps and credits standing time as distance. MovingFareModel bills whole started steps
 * and keeps the time rate on the run timer only. Each test feeds update calls with a distance, a
 * duration in milliseconds and a counter that ends up as a timer's span end, then reads totals
 * from the state's run and movement timers. Fares come out in thousandths, so the 3.5 flag reads
 * as 3500, and distances go in as thousandths of the formula's metres.
 */
package com.cyridor.common.taximeter.model;

import static org.junit.Assert.assertEquals;

import com.cyridor.common.data.tariff.formula.StandardMeteredFormula;
import com.cyridor.common.data.tariff.formula.components.DistanceRate;
import com.cyridor.common.taximeter.core.TaximeterState;
import com.cyridor.common.taximeter.core.TaximeterState.DriveState;
import com.cyridor.common.taximeter.core.TaximeterState.MovementState;

import org.junit.Test;

public class FareModelsTest {

    /** Flag 3.5 for 1000 m; 2.0 per 200 m for the next 500 m; then 1.0 per 100 m; wait 0.5/60 s. */
    public static StandardMeteredFormula formula(float timeRate) {
        StandardMeteredFormula f = new StandardMeteredFormula();
        f.mInitialDistance = 1000;
        f.mInitialPrice = 3.5f;
        f.mDistanceRates.add(rate(500, 2f, 200));
        f.mDistanceRates.add(rate(0, 1f, 0)); // no step distance: skipped
        f.mDistanceRates.add(rate(1000, 1f, 100));
        f.mWaitRate.mRate = 0.5f;
        f.mWaitRate.mPerTime = 60;
        f.mTimeRate.mRate = timeRate;
        f.mTimeRate.mPerTime = 60;
        return f;
    }

    static DistanceRate rate(float forDistance, float price, float perDistance) {
        DistanceRate r = new DistanceRate();
        r.mForDistance = forDistance;
        r.mRate = price;
        r.mPerDistance = perDistance;
        return r;
    }

    /**
     * Reads the run timer's last value, which every assertion treats as the fare billed so far.
     */
    static long run(TaximeterState s) {
        return s.driveTimers.get(DriveState.run).lastValue;
    }

    @Test
    public void flagDropThenDistanceStepsWithProRataAtSegmentEnd() {
        TaximeterState s = new TaximeterState();
        MeteredFareTracker t = new MeteredFareTracker(s, formula(0));
        t.update(500_000, 0, 1);
        assertEquals(3500, run(s));
        t.update(500_000, 0, 2);
        assertEquals("the flag covers its whole distance", 3500, run(s));
        // 1000..1500 m: steps 2.0, 2.0 and a half step 1.0; then the open-ended 1.0 per 100 m
        t.update(600_000, 0, 3);
        // The flag is 3500, then 2000 + 2000, then 1000 for 1400..1500 m and 1000 for 1500..1600
        // m, giving 9500.
        assertEquals(9500, run(s));
        assertEquals(1_600_000, s.movementTimers.get(MovementState.moving).distance);
        assertEquals(9500, s.movementTimers.get(MovementState.moving).lastValue);
        // 10,000 m more at 1.0 per 100 m adds 100 steps of 1000, which runs past the 1000 m the
        // last rate names.
        t.update(10_000_000, 0, 4);
        assertEquals("last rate is open-ended", 9500 + 100 * 1000, run(s));
    }

    @Test
    public void timeIsCreditedAsDistanceInTraffic() {
        TaximeterState s = new TaximeterState();
        MeteredFareTracker t = new MeteredFareTracker(s, formula(0.25f));
        // 2.0 per 200 m equals 4 min of wait at 0.5/min, so standing covers 200 m per 240 s
        t.update(0, 1_200_000, 1);
        assertEquals(MovementState.traffic, s.movement);
        assertEquals("flag plus 20 min of time rate", 3500 + 5000, run(s));
        t.update(0, 240_000, 2);
        assertEquals("one 200 m step for 4 min, plus time rate", 8500 + 2000 + 1000, run(s));
        TaximeterState.StateTimer traffic = s.movementTimers.get(MovementState.traffic);
        assertEquals(1_440_000, traffic.duration);
        assertEquals(0, traffic.distance);
        // Only the distance-side fare, 3500 + 2000, lands on the traffic timer, and its duration
        // is 1_200_000 + 240_000 ms.
        assertEquals(5500, traffic.lastValue);
        assertEquals(2, traffic.span.end);
        // a distance larger than the time credit is billed as distance and counts as moving
        t.update(100_000, 1000, 3);
        assertEquals(MovementState.moving, s.movement);
    }

    @Test
    public void movingFareModelBillsFareChangesAndTimeRate() {
        TaximeterState s = new TaximeterState();
        MovingFareModel m = new MovingFareModel(s, formula(0.25f));
        m.update(1_600_000, 60_000, 1);
        assertEquals(MovementState.moving, s.movement);
        assertEquals(9500 + 250, run(s));
        assertEquals(9500, s.movementTimers.get(MovementState.moving).lastValue);
        m.update(0, 60_000, 2);
        assertEquals(MovementState.traffic, s.movement);
        assertEquals("time rate goes to the run timer only", 10_000, run(s));
        assertEquals(0, s.movementTimers.get(MovementState.traffic).lastValue);
        // 50 m into an open 100 m step bills the full 1000, plus 250 for the minute.
        m.update(50_000, 60_000, 3);
        assertEquals("a started step is billed whole", 10_000 + 1000 + 250, run(s));
    }
}

/*
 * Bills a moving trip by working out the whole fare again from cumulative distance and time on
 * each update, then charging only the increase over what was already billed. Each update sorts the
 * ping as moving or traffic by comparing its speed with trafficSpeed. The fare increase goes to
 * both the run drive timer and that movement state's timer. A separate time charge goes to the run
 * timer only.
 */
package com.cyridor.common.taximeter.model;

import com.cyridor.common.data.tariff.formula.StandardMeteredFormula;
import com.cyridor.common.taximeter.core.MeterListener;
import com.cyridor.common.taximeter.core.TaximeterState;

public class MovingFareModel implements MeterListener {
    final TaximeterState state;

    final StandardMeteredFormula formula;
    final TimeFareCalculator timeCalc;


    final MeteredFareTracker.SegmentCursor cursor = new MeteredFareTracker.SegmentCursor();
    long totalTime = 0;
    long totalDistance = 0;
    /**
     * This is 30 km/h as about 8.33 m/s; a speed equal to or below it counts as traffic.
     */
    double trafficSpeed = 30d/3.6d; // m/s
    long billedFare = 0;

    public MovingFareModel(TaximeterState s, StandardMeteredFormula f){
        this.state = s;
        this.formula = f;

        this.timeCalc = new TimeFareCalculator(f.mTimeRate);

    }
    @Override
    public void update(long dDist, long dt, long time) {
        totalTime+=dt;
        totalDistance+=dDist;

        // movement/traffic logic
        double speed = 0;
        // With dt of 0 the speed stays 0, so the ping counts as traffic.
        if(dt > 0) {
            speed = dDist / (double) dt;
        }

        TaximeterState.StateTimer timerRun = this.state.driveTimers.get(TaximeterState.DriveState.run);

        if(speed > trafficSpeed){
            this.state.movement = TaximeterState.MovementState.moving;
        } else {
            this.state.movement = TaximeterState.MovementState.traffic;
        }

        TaximeterState.StateTimer timer = this.state.movementTimers.get(this.state.movement);

        // compute fare
        long fare = (long)(this.formula.getFare((float)(totalDistance/1000.0), (float)(totalTime/1000.0), 0)*1000.0);
        // billedFare holds the last cumulative fare in thousandths, so diff is only this ping's
        // increase; fares of 5200 then 5450 add 250.
        long diff = fare - billedFare;
        billedFare = fare;

        timerRun.lastValue += diff;

        timerRun.lastValue += timeCalc.calculate(dt);

        timer.distance += dDist;
        timer.duration += dt;
        timer.lastValue += diff;
        timer.extend(time);
    }

    @Override
    public TaximeterState getState() {
        return this.state;
    }
}

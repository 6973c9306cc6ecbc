package com.cyridor.common.taximeter.model;

import com.cyridor.common.data.tariff.formula.StandardMeteredFormula;
import com.cyridor.common.data.tariff.formula.components.DistanceRate;
import com.cyridor.common.taximeter.core.MeterListener;
import com.cyridor.common.taximeter.core.TaximeterState;
import com.cyridor.common.taximeter.util.MeterRounder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;

/**
 * Bills distance step by step across tariff segments, with elapsed time able to stand in for
 * distance when it credits more than the car travelled.
 */
public class MeteredFareTracker implements MeterListener {
    static final Logger LOG = LoggerFactory.getLogger(MeteredFareTracker.class);

    /**
     * Contiguous ranges of travelled distance covering the billing formula.
     * Starts at the flag drop (index 0); when distance rates exist the last
     * segment is open-ended.
     */
    public static class Segment {
        /** Length of the segment. */
        public long length;
        /** Travelled distance at which the segment ends. */
        public long cumulativeEnd;
        /** Price of one step, in thousandths. */
        public long price;
        /** Distance billed by one price step. */
        public long stepDistance;
        /** Price per distance unit, used to pro-rate partial steps. */
        public double pricePerUnit = 0;
        /**
         * Distance credited per second of elapsed time; 0 disables time
         * crediting for the segment.
         */
        public double timeFactor = 0;
    }

    /** Live aggregation cursor: where we are in the travelled distance and the current tariff segment. */
    public static class SegmentCursor {
        Segment segment;
        long travelled;
        long remaining;
    }

    final TaximeterState state;

    final StandardMeteredFormula formula;
    final TimeFareCalculator timeCalc;

    final ArrayList<Segment> segments;
    final SegmentCursor cursor = new SegmentCursor();

    final MeterRounder rounder = new MeterRounder(1000L);

    int updateCount;


    public MeteredFareTracker(TaximeterState s, StandardMeteredFormula f) {
        this.state = s;
        this.formula = f;

        this.timeCalc = new TimeFareCalculator(f.mTimeRate);

        this.segments = buildSegments(this.formula, this.rounder);
        // The cursor starts with remaining at 0, so the first update calls advanceSegment and
        // charges the flag drop price.
        this.cursor.segment = this.segments.get(0);
    }

    public static ArrayList<Segment> buildSegments(StandardMeteredFormula formula, MeterRounder r) {
        ArrayList<Segment> segs = new ArrayList<>();

        Segment current = new Segment();
        current.length = r.toUnits(formula.mInitialDistance);
        current.cumulativeEnd = current.length;
        // Prices are kept in thousandths, so an initial price of 3.5 becomes 3500.
        current.price = (long) (formula.mInitialPrice * 1000.0);
        current.stepDistance = current.length;
        if(formula.mInitialTime > 0) {
            // time-to-distance factor for the flag segment
            current.timeFactor = formula.mInitialDistance / formula.mInitialTime;
        }
        if(current.length > 0){
            // A zero-length flag segment keeps pricePerUnit at 0, so its distance adds nothing to
            // the movement timers.
            current.pricePerUnit = (double)current.price / (double)current.length;
        }
        segs.add(current);

        long keptEnd = current.cumulativeEnd;
        for(int i = 0; i < formula.mDistanceRates.size(); i++){
            DistanceRate rate = formula.mDistanceRates.get(i);
            current = new Segment();
            current.length = r.toUnits(rate.mForDistance);
            current.cumulativeEnd = keptEnd + current.length;
            current.price = (long) (rate.mRate * 1000.0);
            current.stepDistance = r.toUnits(rate.mPerDistance);

            if(current.stepDistance != 0
                    && formula.mWaitRate.mRate > 0
                    && formula.mWaitRate.mPerTime > 0
                    && rate.mRate > 0) {
                // time-to-distance factor derived from the wait rate
                float waitPerDistance = (rate.mRate / formula.mWaitRate.mRate) * formula.mWaitRate.mPerTime;
                current.timeFactor = (double) rate.mPerDistance / waitPerDistance;
            }

            // Rates with a zero step distance are dropped and do not move keptEnd, so the
            // next rate starts where the last kept one ended.
            if(current.stepDistance != 0){
                current.pricePerUnit = (double)current.price / (double)current.stepDistance;
                segs.add(current);
                keptEnd = current.cumulativeEnd;
            }
        }

        // With no kept distance rates the flag segment keeps a finite end, so findNextSegment
        // returns null past it and billing stops there.
        if(segs.size()>1) {
            // Make last segment open-ended
            current = segs.get(segs.size()-1);
            current.cumulativeEnd = Long.MAX_VALUE;
            current.length = Long.MAX_VALUE;
        }

        // This runs after the open-ending, so the copied factor comes from the final first rate
        // segment.
        if(formula.mInitialTime <= 0 && segs.size() > 1) {
            // Without an initial time the flag segment shares the time-to-distance
            // factor of the first priced segment.
            segs.get(0).timeFactor = segs.get(1).timeFactor;
        }

        return segs;
    }
    /**
     * Returns the distance to bill for this ping: the larger of the travelled
     * distance and the distance credited for the elapsed time. When the formula
     * has a wait rate, also sets the movement state.
     */
    private long computeStep(long dt, long distance){
        Segment current = this.cursor.segment;

        // dt is in milliseconds. A timeFactor of 5 with dt 2000 credits 10 distance units.
        long timeDistance = this.rounder.toUnits(current.timeFactor*(double)dt/1000.0);
        long rawDistance = this.rounder.round(distance);

        // Time and distance are not added together; only the larger one is billed.
        long applied = Math.max(timeDistance, rawDistance);

        // A time credit larger than the travelled distance counts as traffic
        if (this.formula.mWaitRate != null && this.formula.mWaitRate.mRate > 0) {
            if (timeDistance > rawDistance) {
                this.state.movement = TaximeterState.MovementState.traffic;
            } else {
                this.state.movement = TaximeterState.MovementState.moving;
            }
        }
        return applied;
    }
    private void applyStep(long applied, long distance, long dt, long time){
        this.cursor.travelled+=applied;
        this.cursor.remaining-=applied;
        TaximeterState.StateTimer timer = this.state.movementTimers.get(this.state.movement);
        timer.distance += distance;
        timer.duration += dt;
        timer.lastValue += applied*this.cursor.segment.pricePerUnit;
        timer.extend(time);

        this.cursor.segment = findNextSegment();
    }


    private void advanceSegment(){
        Segment current= this.cursor.segment;
        long curRemaining = current.cumulativeEnd - this.cursor.travelled;
        long price = current.price;
        long stepDistance = current.stepDistance;
        // A step cut short by the segment end is charged pro rata. With 40 left of a 100 step
        // priced 200, the ratio is 0.4, giving step 40 and price 80.
        if(curRemaining < current.stepDistance && current.length > 0){
            double ratio = (double)curRemaining/(double)stepDistance;
            stepDistance*=ratio;
            price*=ratio;
        }
        this.cursor.remaining = stepDistance;
        TaximeterState.StateTimer timerRun = this.state.driveTimers.get(TaximeterState.DriveState.run);
        timerRun.lastValue += price;
    }

    @Override
    public void update(long dDist, long dt, long time) {
        this.updateCount++;
        long distance = dDist;
        long millis = dt;
        // The loop ends once all input is used or no segment remains.
        while((distance>0||millis>0) && this.cursor.segment != null){
            long applied = computeStep(millis, distance);
            long currentDistance = distance;
            long currentTime = millis;
            if(this.cursor.remaining==0){
                advanceSegment();
            }
            // Bill at most up to the end of the current step; the rest of the
            // distance and time is handled in the next iteration.
            long hybridlimit = this.cursor.remaining;
            // The excess input is scaled by the same ratio. With applied 150 against a limit 100,
            // a distance of 300 bills 200 now and leaves 100 for the next pass.
            if(applied > hybridlimit){
                double ratio = hybridlimit/(double)applied;
                currentDistance = (long) (distance*ratio+0.5);
                currentTime = (long) (millis*ratio+0.5);
                applied = hybridlimit;
            }
            applyStep(applied, currentDistance, currentTime, time);

            // Subtracting at least 1 makes each pass consume input even when the scaled parts
            // round to 0, so the loop always ends.
            distance -= Math.max(currentDistance, 1);
            millis -= Math.max(currentTime, 1);
        }

        // Add the time-based charge
        TaximeterState.StateTimer timerRun = this.state.driveTimers.get(TaximeterState.DriveState.run);
        // The time rate is charged once on the full dt, outside the segment loop.
        timerRun.lastValue += this.timeCalc.calculate(dt);
    }

    /**
     * Returns the first segment whose end lies beyond the travelled distance, or null when
     * travelled has passed every end.
     */
    public Segment findNextSegment(){
        for(Segment segment: this.segments){
            if(segment.cumulativeEnd > this.cursor.travelled) return segment;
        }
        return null;
    }

    /**
     * Returns time multiplied by rate over perTime, or 0 when either value is zero.
     */
    public float timeToFare(float time){
        if(this.formula.mTimeRate.mRate == 0 || this.formula.mTimeRate.mPerTime == 0){
            return 0f;
        }
        return time * (this.formula.mTimeRate.mRate/this.formula.mTimeRate.mPerTime);
    }

    public StandardMeteredFormula getFormula() {
        return formula;
    }

    @Override
    public TaximeterState getState() {
        return this.state;
    }
}

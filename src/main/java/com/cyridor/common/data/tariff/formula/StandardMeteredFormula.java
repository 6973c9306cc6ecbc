package com.cyridor.common.data.tariff.formula;

import com.cyridor.common.data.tariff.formula.components.DistanceRate;
import com.cyridor.common.data.tariff.formula.components.TimeRate;

import java.util.ArrayList;
import java.util.List;

/**
 * Metered tariff: a flag drop of mInitialPrice covering mInitialDistance metres (or mInitialTime
 * seconds), then the distance rates in order, the last one open-ended. The wait rate prices time
 * spent waiting; the time rate prices all elapsed time.
 */
public class StandardMeteredFormula {
    public float mInitialDistance;
    public float mInitialPrice;
    public float mInitialTime;
    public List<DistanceRate> mDistanceRates = new ArrayList<>();
    public TimeRate mWaitRate = new TimeRate();
    public TimeRate mTimeRate = new TimeRate();

    /**
     * Fare for a trip of the given metres plus waitSeconds charged at the wait rate. Each started
     * distance step costs its full rate, except a step cut short by the end of its rate's range,
     * which is charged pro rata; rates with no step distance are skipped. The time rate on
     * timeSeconds is not included: callers bill it themselves (TimeFareCalculator).
     */
    public double getFare(float distance, float timeSeconds, int waitSeconds) {
        double fare = mInitialPrice;
        // Trailing rates with no step distance are dropped, so the last priced rate is the
        // open-ended one.
        int last = mDistanceRates.size() - 1;
        while (last >= 0 && mDistanceRates.get(last).mPerDistance <= 0) last--;

        double start = mInitialDistance;
        // A distance within mInitialDistance leaves the fare at mInitialPrice.
        for (int i = 0; i <= last && distance > start; i++) {
            DistanceRate rate = mDistanceRates.get(i);
            if (rate.mPerDistance <= 0) continue;
            double end = i == last ? Double.MAX_VALUE : start + rate.mForDistance;
            // For a 500 m range with 200 m steps, 3 steps are started but only 500 m is charged,
            // which is 2.5 times mRate.
            double steps = Math.ceil((Math.min(distance, end) - start) / rate.mPerDistance);
            // The last started step may run past the range end; only the part inside is charged.
            double charged = Math.min(steps * rate.mPerDistance, end - start);
            fare += charged / rate.mPerDistance * rate.mRate;
            start = end;
        }
        if (mWaitRate.mPerTime > 0) {
            // The wait charge is linear, not stepped: a rate of 1 per 60 s over 90 s adds 1.5.
            fare += waitSeconds * ((double) mWaitRate.mRate / mWaitRate.mPerTime);
        }
        return fare;
    }
}

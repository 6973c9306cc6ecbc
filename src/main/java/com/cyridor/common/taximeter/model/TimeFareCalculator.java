package com.cyridor.common.taximeter.model;

import com.cyridor.common.data.tariff.formula.components.TimeRate;

/**
 * Charges elapsed time at a rate of mRate per mPerTime seconds.
 */
public class TimeFareCalculator {
    final TimeRate rate;

    public TimeFareCalculator(TimeRate rate) {
        this.rate = rate;
    }

    /**
     * Returns the charge for dtMillis milliseconds in thousandths, or 0 when the rate or its time is zero.
     */
    public long calculate(long dtMillis) {
        // A zero time would divide by zero; a zero rate simply charges nothing.
        if (rate.mRate == 0 || rate.mPerTime == 0) {
            return 0;
        }
        // For example, 30 per 60 s over 90000 ms gives 90000 × 0.5 = 45000, that is 45.
        return Math.round(dtMillis * ((double) rate.mRate / rate.mPerTime));
    }
}

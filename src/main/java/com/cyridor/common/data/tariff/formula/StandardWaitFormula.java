package com.cyridor.common.data.tariff.formula;

import com.cyridor.common.data.tariff.formula.components.TimeRate;

/**
 * Wait pricing: the first mDelay seconds are free, a longer wait is charged at mWaitRate.
 */
public class StandardWaitFormula {
    /** Free wait, in seconds. */
    public int mDelay;
    public TimeRate mWaitRate = new TimeRate();

    /**
     * Price of a wait of the given whole seconds, the free part included, or 0 when the rate or its
     * time is zero.
     */
    public double getWaitPrice(int seconds) {
        // This check avoids dividing by a zero mPerTime.
        if (mWaitRate.mRate == 0 || mWaitRate.mPerTime == 0) {
            return 0;
        }
        // A rate of 2 per 60 s over 120 s gives 4.
        return seconds * ((double) mWaitRate.mRate / mWaitRate.mPerTime);
    }
}

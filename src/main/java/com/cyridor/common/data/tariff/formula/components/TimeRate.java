package com.cyridor.common.data.tariff.formula.components;

/**
 * A price of mRate for every mPerTime seconds.
 */
public class TimeRate {
    public float mRate;
    /**
     * A zero value makes both formulas charge nothing for this rate.
     */
    public float mPerTime;
}

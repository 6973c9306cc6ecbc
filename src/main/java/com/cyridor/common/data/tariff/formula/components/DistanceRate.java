package com.cyridor.common.data.tariff.formula.components;

/**
 * A price of mRate for every mPerDistance metres, over the next mForDistance metres of the trip.
 */
public class DistanceRate {
    public float mForDistance;
    public float mRate;
    /**
     * A value of zero or less makes getFare skip this rate entirely.
     */
    public float mPerDistance;
}

package com.cyridor.common.taximeter.driver;

/**
 * Something that advances the meter by one clock step.
 */
public interface MeterTicker {
    /**
     * Each call is one step, so how often it is called sets the meter's pace.
     */
    public void tick();
}

package com.cyridor.common.taximeter.util;

/**
 * Converts formula values to internal units, factor internal units to one formula unit (1000 for
 * metres kept as thousandths), and rounds internal values to whole formula units.
 */
public class MeterRounder {
    final long factor;

    public MeterRounder(long factor) {
        this.factor = factor;
    }

    /**
     * A value in formula units as internal units, so 1.5 m with factor 1000 becomes 1500.
     */
    public long toUnits(double value) {
        // Fractions below half a unit are lost: 0.0004 m with factor 1000 becomes 0.
        return Math.round(value * factor);
    }

    /**
     * Internal units rounded to the nearest whole formula unit, so 1499 becomes 1000 and 1500 becomes 2000.
     */
    public long round(long units) {
        // Halves round toward positive infinity, so -1500 becomes -1000, not -2000.
        return Math.round(units / (double) factor) * factor;
    }
}

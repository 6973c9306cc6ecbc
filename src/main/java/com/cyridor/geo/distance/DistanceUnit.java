/*
 * Lists distance units by their length in metres and converts metre values into each one.
 */
package com.cyridor.geo.distance;

/**
 * A unit of distance, with its exact length in metres.
 */
public enum DistanceUnit {
    METER(1.0, "m"),
    KILOMETER(1000.0, "km"),
    FOOT(0.3048, "ft"),
    MILE(1609.344, "mi");

    private final double meters;
    private final String symbol;

    DistanceUnit(double meters, String symbol) {
        this.meters = meters;
        this.symbol = symbol;
    }

    public double fromMeters(double meters) {
        // Divides by the unit's length, so 3218.688 m as MILE gives 2.0.
        return meters / this.meters;
    }

    public String getSymbol() {
        return symbol;
    }
}

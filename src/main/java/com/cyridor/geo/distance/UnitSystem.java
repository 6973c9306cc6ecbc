package com.cyridor.geo.distance;

/**
 * A system of distance units, ordered from the shortest to the longest.
 */
public enum UnitSystem {
    METRIC(DistanceUnit.METER, DistanceUnit.KILOMETER),
    IMPERIAL(DistanceUnit.FOOT, DistanceUnit.MILE);

    private final DistanceUnit[] units;

    /**
     * Pass the units shortest first, because the shortest and longest getters read the array's
     * ends.
     */
    UnitSystem(DistanceUnit... units) {
        this.units = units;
    }

    /**
     * Returns the enum's own array, so callers must not write to it.
     */
    public DistanceUnit[] getUnits() {
        return units;
    }

    public DistanceUnit getShortestUnit() {
        return units[0];
    }

    public DistanceUnit getLongestUnit() {
        return units[units.length - 1];
    }
}

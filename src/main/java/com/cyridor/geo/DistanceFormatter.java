/*
 * Turns a distance in meters into text, in a unit taken from a static UnitSystem that starts as
 * metric and is replaced through setSystem or setSystemByName, so a change affects every later
 * call. Each formatting method ends in formatWith. It picks the unit with pickUnit, falls back to
 * meters when no unit comes back, and passes meters and unit to a UnitFormatter: the default one
 * unless the caller supplies its own.
 */
package com.cyridor.geo;

import com.cyridor.geo.distance.DistanceUnit;
import com.cyridor.geo.distance.UnitSystem;

import java.util.Locale;

public class DistanceFormatter {
	public interface UnitFormatter {
		String formatValue(double meters, DistanceUnit unit);
	}
	private static UnitSystem system = UnitSystem.METRIC;
    private static final UnitFormatter defaultFormatter = new UnitFormatter() {
        @Override
        public String formatValue(double meters, DistanceUnit unit) {
            double value = unit.fromMeters(meters);
            // Values under 100 keep one decimal, so 2.345 prints as 2.3 with the symbol, except in
            // the system's shortest unit, which always prints whole; from 100 up every unit prints
            // whole.
            if (value < 100 && !system.getShortestUnit().equals(unit))
                return String.format("%.1f %s", value, unit.getSymbol());
            else
                return String.format("%.0f %s", value, unit.getSymbol());
        }
    };
    public static String formatRounded(double meters){
    	// Always uses the system's longest unit and leaves out the symbol; here the one-decimal
    	// rule below 100 applies to every unit.
    	return formatWith(meters,Precision.LONGEST, new UnitFormatter(){
    		@Override
    		public String formatValue(double meters,DistanceUnit unit){
		        double value = unit.fromMeters(meters);
		        if (value < 100) {
		            return String.format("%.1f", value);
		        }
		        else{
		        	return String.format("%.0f", value);
		        }
		    }
    	});
    }
    
    public static String formatAuto(double meters){
    	return format(meters,Precision.NONE);
    }

	public static String format(double meters, Precision precision) {
        return formatWith(meters, precision, null);
    }

    public static String formatWith(double meters, Precision precision, UnitFormatter formatter) {
        DistanceUnit unit = pickUnit(meters, precision);
        if (unit == null) unit = DistanceUnit.METER;
        if (formatter == null) formatter = defaultFormatter;
        return formatter.formatValue(meters, unit);
    }



    public static UnitSystem getSystem() {
        return system;
    }

    /**
     * Null precision counts as NONE. For NONE the units are scanned from the end of getUnits()
     * toward the start, and the first in which the distance is at least 1.0 wins; at 0 m none
     * qualifies, so the loop ends on units[0].
     */
    private static DistanceUnit pickUnit(double meters, Precision precision) {
        if (precision == null)
            precision = Precision.NONE;
        DistanceUnit unit = null;

        switch (precision) {
        case LONGEST:
            unit = system.getLongestUnit();
            break;
        case SHORTEST:
            unit = system.getShortestUnit();
            break;
        default:
            DistanceUnit[] units = system.getUnits();
            for (int i=units.length-1;i>=0;--i) {
                unit = units[i];
                if (unit.fromMeters(meters) >= 1.0)
                    break;
            }
            break;
        }

        return unit;

    }

    public static String getLongestUnitLabel() {
        return system.getLongestUnit().getSymbol();
    }

    public static void setSystem(UnitSystem system) {
        if (system != null) {
            DistanceFormatter.system = system;
        }
        else {
            DistanceFormatter.system = UnitSystem.METRIC;
        }
    }

    /**
     * A null name resets to metric; other names are upper-cased before matching, and a name with
     * no matching constant makes valueOf throw IllegalArgumentException.
     */
    public static void setSystemByName(String name) {
        UnitSystem system = null;
        if (name != null)
            system = UnitSystem.valueOf(name.toUpperCase(Locale.ROOT));
        setSystem(system);
    }

    public static enum Precision { NONE, SHORTEST, LONGEST };
}

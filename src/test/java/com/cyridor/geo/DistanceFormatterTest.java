/*
 * Checks the static DistanceFormatter in metric and imperial units across precisions, rounding and
 * lookup of unit systems by name. The unit system is global, so each test starts from METRIC under
 * Locale.US, which gives a period as decimal separator, and the old locale is restored afterwards.
 */
package com.cyridor.geo;

import com.cyridor.geo.DistanceFormatter.Precision;
import com.cyridor.geo.distance.UnitSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Locale;

import static org.junit.Assert.*;

public class DistanceFormatterTest {
    private Locale locale;

    @Before
    public void setUp() {
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        DistanceFormatter.setSystem(UnitSystem.METRIC);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        DistanceFormatter.setSystem(UnitSystem.METRIC);
    }

    @Test
    public void formatsMetricByPrecision() {
        assertEquals("1.2 km", DistanceFormatter.formatAuto(1234.4));
        assertEquals("50 m", DistanceFormatter.format(50, Precision.NONE));
        // A null precision is accepted, and 0.4 m rounds to 0 m.
        assertEquals("0 m", DistanceFormatter.format(0.4, null));
        assertEquals("1234 m", DistanceFormatter.format(1234.4, Precision.SHORTEST));
        // LONGEST keeps one decimal for 320 m but none for 150 km.
        assertEquals("0.3 km", DistanceFormatter.format(320, Precision.LONGEST));
        assertEquals("150 km", DistanceFormatter.format(150000, Precision.LONGEST));
    }

    @Test
    public void formatsImperialInFeetAndMiles() {
        DistanceFormatter.setSystemByName("imperial");
        assertSame(UnitSystem.IMPERIAL, DistanceFormatter.getSystem());
        assertEquals("mi", DistanceFormatter.getLongestUnitLabel());
        assertEquals("1.0 mi", DistanceFormatter.formatAuto(1609.344));
        // 457.2 m is exactly 1500 ft, below a mile, so the automatic choice picks feet.
        assertEquals("1500 ft", DistanceFormatter.formatAuto(457.2));
        assertEquals("5280 ft", DistanceFormatter.format(1609.344, Precision.SHORTEST));
        assertEquals("0.1 mi", DistanceFormatter.format(160.9344, Precision.LONGEST));
    }

    @Test
    public void formatRoundedUsesLongestUnitWithoutSymbol() {
        // No unit symbol is added, and 250000 m gives 250 with no decimal.
        assertEquals("1.2", DistanceFormatter.formatRounded(1234.4));
        assertEquals("250", DistanceFormatter.formatRounded(250000));
        DistanceFormatter.setSystem(UnitSystem.IMPERIAL);
        assertEquals("2.0", DistanceFormatter.formatRounded(3218.688));
    }

    @Test
    public void setSystemByNameNullFallsBackAndBadNameThrows() {
        // Names match without regard to case.
        DistanceFormatter.setSystemByName("IMPERIAL");
        try {
            DistanceFormatter.setSystemByName("nautical");
            fail();
        } catch (IllegalArgumentException expected) {
            assertSame(UnitSystem.IMPERIAL, DistanceFormatter.getSystem());
        }
        DistanceFormatter.setSystemByName(null);
        assertSame(UnitSystem.METRIC, DistanceFormatter.getSystem());
    }
}

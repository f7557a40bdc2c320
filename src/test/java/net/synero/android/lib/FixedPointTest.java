package net.synero.android.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import net.synero.android.lib.sys.FixedPoint;

public class FixedPointTest extends LibTest {
    private static final int TOLERANCE = 64; // about a thousandth

    @Test
    public void sineAndArcSineComeFromTheShippedTables() {
        FixedPoint.loadTables();
        // a turn is 256.0: a quarter turn is 1, an eighth is the square root of a half
        assertEquals(0, FixedPoint.sin(0), TOLERANCE);
        assertEquals(FixedPoint.fixedOne, FixedPoint.sin(FixedPoint.fixedSixtyFour), TOLERANCE);
        assertEquals(FixedPoint.fixedHalfSqrtTwo, FixedPoint.sin(FixedPoint.fromInt(32)), TOLERANCE);
        assertEquals(-FixedPoint.fixedOne, FixedPoint.sin(FixedPoint.fromInt(192)), TOLERANCE);
        // angles past a turn wrap
        assertEquals(FixedPoint.sin(FixedPoint.fromInt(10)), FixedPoint.sin(FixedPoint.fromInt(266)));

        // 30 degrees is 256/12 of a turn, from the first part of the arc table
        assertEquals(FixedPoint.divide(FixedPoint.fromInt(256), FixedPoint.fromInt(12)),
                FixedPoint.asin(FixedPoint.fixedHalf), TOLERANCE);
        // 0.9 reads the finer second part: asin(0.9) = 64.158 degrees
        assertEquals(FixedPoint.parse("45.623"), FixedPoint.asin(FixedPoint.parse("0.9")), TOLERANCE);
        assertEquals(FixedPoint.fixedSixtyFour, FixedPoint.asin(FixedPoint.fixedOne));
        assertEquals(-FixedPoint.asin(FixedPoint.fixedHalf), FixedPoint.asin(-FixedPoint.fixedHalf));
    }

    @Test
    public void negativeFloatsTakeTheSameValueNegated() {
        assertEquals(-147456, FixedPoint.fromFloat(-2.25f));
        assertEquals(-FixedPoint.fixedHalf, FixedPoint.fromFloat(-0.5f));
    }

    @Test
    public void squareRootAboveAndBelowOne() {
        assertEquals(FixedPoint.fixedThree, FixedPoint.sqrt(FixedPoint.fixedNine));
        assertEquals(FixedPoint.fixedHalf, FixedPoint.sqrt(FixedPoint.fixedQuarter));
    }
}

/*
 * Pins ConverterUtil's results exactly: every double is compared with delta 0, so a change of
 * scale, rounding mode or string form fails here.
 */
package org.dallevo.instrumentx;

import static org.junit.Assert.assertEquals;

import org.dallevo.instrumentx.persistence.ConverterUtil;
import org.junit.Test;

/**
 * The units and the rounding that the main screen's distance lines rest on.
 */
public class ConverterUtilTest {

    @Test
    public void convertsMetresAndRoundsHalfUp() {
        assertEquals("2.5", ConverterUtil.toKmStr(2500, 2));
        // At zero places 2.5 km rounds up to 3.0, which is the half-up case at the integer.
        assertEquals(3.0, ConverterUtil.toKm(2500, 0), 0);
        // 1609 m is just under a mile; two places give 1.00, which is printed without the trailing
        // zero.
        assertEquals("1.0", ConverterUtil.toMlStr(1609, 2));
        assertEquals(1759.62, ConverterUtil.toYa(1609, 2), 0);
        assertEquals("3.28", ConverterUtil.toFtStr(1, 2));
        assertEquals(0.13, ConverterUtil.cutValue(0.125, 2), 0);
        // Halves also round away from zero on the negative side: -0.125 gives -0.13.
        assertEquals("-0.13", ConverterUtil.cutValueStr(-0.125, 2));
        // 1.005 is stored as 1.00499999…, and that is what is rounded
        assertEquals("1.0", ConverterUtil.cutValueStr(1.005, 2));
    }

    @Test(expected = NumberFormatException.class)
    public void aValueThatIsNoNumberThrows() {
        ConverterUtil.cutValueStr(Double.NaN, 2);
    }
}

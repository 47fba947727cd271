/*
 * Rounds doubles half-up to a given number of decimal places, optionally after dividing by a fixed
 * factor, and returns the result as a double or as a String.
 */
package org.dallevo.instrumentx.persistence;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ConverterUtil {

    /**
     * Rounding goes through the exact binary value of the double. For example, cutValue(2.5, 0)
     * gives 3.0 and cutValue(-2.5, 0) gives -3.0. A negative digit rounds to the left, so
     * cutValue(1234, -2) gives 1200.0. A NaN or infinite value makes the BigDecimal constructor
     * throw NumberFormatException.
     */
    public static double cutValue(double value, int digit) {
        return new BigDecimal(value).setScale(digit, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * String.valueOf keeps no trailing zeros from the scale, so cutValueStr(2.0, 2) returns "2.0",
     * not "2.00".
     */
    public static String cutValueStr(double value, int digit) {
        return String.valueOf(new BigDecimal(value).setScale(digit, RoundingMode.HALF_UP).doubleValue());
    }

    // Length
    public static double toKm(double value, int digit) {
        // The value is divided before rounding. For example, toKm(1500, 1) gives 1.5.
        return new BigDecimal(value / 1000).setScale(digit, RoundingMode.HALF_UP).doubleValue();
    }

    public static String toKmStr(double value, int digit) {
        return String.valueOf(new BigDecimal(value / 1000).setScale(digit, RoundingMode.HALF_UP).doubleValue());
    }

    public static double toMl(double value, int digit) {
        return new BigDecimal(value / 1609).setScale(digit, RoundingMode.HALF_UP).doubleValue();
    }

    public static String toMlStr(double value, int digit) {
        return String.valueOf(new BigDecimal(value / 1609).setScale(digit, RoundingMode.HALF_UP).doubleValue());
    }

    public static double toYa(double value, int digit) {
        return new BigDecimal(value / 0.9144).setScale(digit, RoundingMode.HALF_UP).doubleValue();
    }

    public static String toYaStr(double value, int digit) {
        return String.valueOf(new BigDecimal(value / 0.9144).setScale(digit, RoundingMode.HALF_UP).doubleValue());
    }

    /**
     * A quotient like 9.9999 rounds back up, so toFt(3.048, 0) gives 10.0.
     */
    public static double toFt(double value, int digit) {
        return new BigDecimal(value / 0.3048).setScale(digit, RoundingMode.HALF_UP).doubleValue();
    }

    public static String toFtStr(double value, int digit) {
        return String.valueOf(new BigDecimal(value / 0.3048).setScale(digit, RoundingMode.HALF_UP).doubleValue());
    }

}

/*
 * Converts strings, doubles and BigDecimals to numbers without throwing. Each two-argument method
 * returns the caller's default when the conversion throws, and each one-argument overload
 * delegates to it with zero as that default.
 */
package br.com.tornebex.util;

import java.math.BigDecimal;

public class TypeUtils {

    public static double safeDoubleFromString(String string) {
        return safeDoubleFromString(string, 0);
    }

    public static double safeDoubleFromString(String string, double defaultValue) {
        try {
            // Null or unparsable text throws and gives defaultValue. Double.valueOf trims
            // surrounding whitespace, so " 2.5" gives 2.5.
            return Double.valueOf(string);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static double safeDoubleFromBigDecimal(BigDecimal bigDecimal) {
        return safeDoubleFromBigDecimal(bigDecimal, 0);
    }

    public static double safeDoubleFromBigDecimal(BigDecimal bigDecimal, double defaultValue) {
        try {
            // Only a null bigDecimal throws here. A value too large for double becomes infinity
            // instead of the default.
            return bigDecimal.doubleValue();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static BigDecimal safeBigDecimalFromString(String string) {
        return safeBigDecimalFromString(string, BigDecimal.ZERO);
    }

    public static BigDecimal safeBigDecimalFromString(String string, BigDecimal defaultValue) {
        try {
            // The string's scale is kept, so "1.50" gives 1.50, not 1.5.
            return new BigDecimal(string);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static BigDecimal safeBigDecimalFromDouble(double doubleValue) {
        return safeBigDecimalFromDouble(doubleValue, BigDecimal.ZERO);
    }

    public static BigDecimal safeBigDecimalFromDouble(double doubleValue, BigDecimal defaultValue) {
        try {
            // valueOf uses the double's canonical string, so 0.1 gives exactly 0.1. NaN or
            // infinity throw and give defaultValue.
            return BigDecimal.valueOf(doubleValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long safeLongFromString(String string) {
        return safeLongFromString(string, 0);
    }

    public static long safeLongFromString(String string, long defaultValue) {
        try {
            // Unlike Double.valueOf, no whitespace is trimmed, so " 5" gives defaultValue, as does
            // any value outside the long range.
            return Long.valueOf(string);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int safeIntFromString(String string) {
        return safeIntFromString(string, 0);
    }

    public static int safeIntFromString(String string, int defaultValue) {
        try {
            // "2147483648" is out of int range and "1.0" is not an integer, so both give
            // defaultValue.
            return Integer.valueOf(string);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}

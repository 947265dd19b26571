/*
 * Formats TPS values to two decimal places, rounding half up.
 */
package local.ndxf.plugin.foliaregiontps;

import java.math.BigDecimal;
import java.math.RoundingMode;

final class RegionTpsNumberFormat {
    private static final int TPS_DECIMAL_PLACES = 2;

    private RegionTpsNumberFormat() {
    }

    static BigDecimal roundedTpsOrNull(double value) {
        // NaN and both infinities give null.
        if (!Double.isFinite(value)) {
            return null;
        }
        // BigDecimal.valueOf goes through the decimal string of the double, so 19.995 rounds to
        // 20.00.
        return BigDecimal.valueOf(value).setScale(TPS_DECIMAL_PLACES, RoundingMode.HALF_UP);
    }

    static String compactTps(double value) {
        BigDecimal rounded = roundedTpsOrNull(value);
        if (rounded == null) {
            // Non-finite values are shown as Java prints them, such as NaN or Infinity.
            return Double.toString(value);
        }
        String compact = rounded.stripTrailingZeros().toPlainString();
        // Trailing zeros are dropped but a whole number keeps one decimal: 20.00 becomes 20.0 and
        // 19.50 becomes 19.5.
        return compact.indexOf('.') >= 0 ? compact : compact + ".0";
    }
}

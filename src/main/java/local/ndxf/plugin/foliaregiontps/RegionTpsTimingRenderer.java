/*
 * Renders one tick window as three coloured parts: utilisation percent, mspt and tps. Each part is
 * coloured green, yellow or red by fixed thresholds. Formatting goes through a Formatters instance
 * that callers create with createFormatters() and pass to each render call.
 */
package local.ndxf.plugin.foliaregiontps;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

final class RegionTpsTimingRenderer {

    private static final String TWO_DECIMAL_PATTERN = "#,##0.00";
    private static final String ONE_DECIMAL_PATTERN = "#,##0.0";

    private RegionTpsTimingRenderer() {}

    /**
     * DecimalFormat is not synchronized, so a Formatters instance belongs to one rendering pass;
     * each call builds a new one.
     */
    static Formatters createFormatters() {
        return new Formatters();
    }

    static Component render(RegionSnapshot.TickWindow window, Formatters formatters) {
        return Component.text()
                .append(Component.text(
                        formatters.formatUtil(window.utilisation()),
                        colourForUtil(window.utilisation())))
                .append(Component.space())
                .append(Component.text(
                        formatters.formatMspt(window.mspt()) + "mspt",
                        colourForMspt(window.mspt())))
                .append(Component.space())
                .append(Component.text(
                        formatters.formatTps(window.tps()) + "tps",
                        colourForTps(window.tps())))
                .build();
    }

    /**
     * Utilisation is a fraction: 0.80 and above is red, 0.50 up to 0.80 is yellow, and anything
     * lower is green. For example, 0.65 is yellow and prints as 65.0%.
     */
    private static NamedTextColor colourForUtil(double value) {
        if (value >= 0.80) {
            return NamedTextColor.RED;
        }
        if (value >= 0.50) {
            return NamedTextColor.YELLOW;
        }
        return NamedTextColor.GREEN;
    }

    /**
     * Higher mspt is worse: 50 and above is red, 40 up to 50 is yellow, and anything lower is
     * green; e.g. 45.3 is yellow.
     */
    private static NamedTextColor colourForMspt(double value) {
        if (value >= 50.0) {
            return NamedTextColor.RED;
        }
        if (value >= 40.0) {
            return NamedTextColor.YELLOW;
        }
        return NamedTextColor.GREEN;
    }

    /**
     * Lower tps is worse, so the tests run the other way: below 15 is red, 15 up to 18 is yellow,
     * and 18 and above is green; e.g. 17.99 is yellow.
     */
    private static NamedTextColor colourForTps(double value) {
        if (value < 15.0) {
            return NamedTextColor.RED;
        }
        if (value < 18.0) {
            return NamedTextColor.YELLOW;
        }
        return NamedTextColor.GREEN;
    }

    static final class Formatters {

        private final DecimalFormat twoDecimalPlaces;
        private final DecimalFormat oneDecimalPlace;

        private Formatters() {
            // Locale.ROOT fixes the grouping separator to ',' and the decimal separator to '.'
            // whatever the default locale.
            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.ROOT);
            this.twoDecimalPlaces = new DecimalFormat(TWO_DECIMAL_PATTERN, symbols);
            this.oneDecimalPlace = new DecimalFormat(ONE_DECIMAL_PATTERN, symbols);
        }

        private String formatUtil(double value) {
            // Scales the fraction to a percent with one decimal, e.g. 0.4567 becomes "45.7%".
            return oneDecimalPlace.format(value * 100.0) + "%";
        }

        private String formatMspt(double value) {
            // Two decimals with grouping, e.g. 1234.5 becomes "1,234.50".
            return twoDecimalPlaces.format(value);
        }

        private String formatTps(double value) {
            return twoDecimalPlaces.format(value);
        }
    }
}

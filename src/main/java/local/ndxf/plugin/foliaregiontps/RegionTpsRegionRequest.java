/*
 * Parses and holds a request for one region: its ID, its entity statistics depth and its display
 * format. parse accepts #<digits>, then an optional detail keyword recognised by
 * EntityStatisticsMode.fromArgument, then an optional closing clause | display <mode>; any other
 * shape throws IllegalArgumentException with the usage text appended. The compact constructor
 * enforces a non-negative ID and non-null modes on every construction path, including the
 * two-argument one.
 */
package local.ndxf.plugin.foliaregiontps;

import java.util.Objects;

record RegionTpsRegionRequest(
        long regionId,
        EntityStatisticsMode entityStatisticsMode,
        RegionTpsDisplayMode displayMode
) {
    private static final String USAGE =
            "/regiontps #ID [detail|extensive] [| display <text|json|tellraw>]";

    RegionTpsRegionRequest(long regionId, EntityStatisticsMode entityStatisticsMode) {
        this(regionId, entityStatisticsMode, RegionTpsDisplayMode.TEXT);
    }

    RegionTpsRegionRequest {
        if (regionId < 0L) {
            throw new IllegalArgumentException("Region ID must not be negative.");
        }
        Objects.requireNonNull(entityStatisticsMode, "entityStatisticsMode");
        Objects.requireNonNull(displayMode, "displayMode");
    }

    /**
     * Only the leading # is checked, so #abc is still routed to parse, which then reports the
     * format error.
     */
    static boolean isSelector(String argument) {
        return argument != null && argument.startsWith("#");
    }

    static RegionTpsRegionRequest parse(String[] arguments) {
        if (arguments == null || arguments.length < 1) {
            throw invalid("Expected a region selector and optional output arguments.");
        }
        String selector = arguments[0];
        // Digits only, so signs are rejected and # alone fails the length check; #12 gives 12,
        // while #-1 and #+1 fail.
        if (selector.length() < 2 || selector.charAt(0) != '#' || !containsOnlyDigits(selector, 1)) {
            throw invalid("Region selector must be # followed by a non-negative integer ID.");
        }
        long regionId;
        try {
            // Digit strings beyond Long.MAX_VALUE, such as #9223372036854775808, throw
            // NumberFormatException here.
            regionId = Long.parseLong(selector.substring(1));
        } catch (NumberFormatException exception) {
            throw invalid("Region ID is outside the supported integer range.");
        }

        EntityStatisticsMode mode = EntityStatisticsMode.NONE;
        int nextArgument = 1;
        // A null result means the argument is not a detail keyword; only a bare | may then begin
        // the display clause, and anything else is an error.
        EntityStatisticsMode parsedMode = nextArgument < arguments.length
                ? EntityStatisticsMode.fromArgument(arguments[nextArgument])
                : null;
        if (parsedMode != null) {
            mode = parsedMode;
            nextArgument++;
        } else if (nextArgument < arguments.length && !"|".equals(arguments[nextArgument])) {
            throw invalid("Region detail mode must be detail or extensive.");
        }

        RegionTpsDisplayMode displayMode = RegionTpsDisplayMode.TEXT;
        // The clause must be exactly the last three arguments: #5 | display json and #5 extensive
        // | display tellraw pass, while #5 | display or a fourth trailing argument fail. The |
        // must match exactly, but display ignores case.
        if (nextArgument < arguments.length) {
            if (arguments.length != nextArgument + 3
                    || !"|".equals(arguments[nextArgument])
                    || !"display".equalsIgnoreCase(arguments[nextArgument + 1])) {
                throw invalid("Expected | display followed by text, json, or tellraw.");
            }
            displayMode = RegionTpsDisplayMode.fromArgument(arguments[nextArgument + 2]);
            if (displayMode == null) {
                throw invalid("Display mode must be text, json, or tellraw.");
            }
        }
        return new RegionTpsRegionRequest(regionId, mode, displayMode);
    }

    private static boolean containsOnlyDigits(String value, int startIndex) {
        for (int index = startIndex; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character < '0' || character > '9') {
                return false;
            }
        }
        return true;
    }

    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException(message + " Usage: " + USAGE);
    }
}

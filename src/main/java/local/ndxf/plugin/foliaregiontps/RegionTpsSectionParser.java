/*
 * Turns the tokens after "| section" into a RegionTpsSectionRequest. The first token is a
 * comma-separated field list, and an optional "head N" pair may follow it. The helpers throw
 * IllegalArgumentException with bare messages, and parse rewraps each one with the short usage
 * text. The command parser then passes that message on unchanged.
 */
package local.ndxf.plugin.foliaregiontps;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

/**
 * Parses the syntax found after {@code | section} in {@code /regiontps}.
 */
final class RegionTpsSectionParser {

    private static final String USAGE = "| section <field,...> [head N]";

    private RegionTpsSectionParser() {}

    static RegionTpsSectionRequest parse(String[] arguments) {
        try {
            if (arguments == null || arguments.length == 0) {
                throw new IllegalArgumentException("Section field list must not be empty.");
            }
            // A null or blank first token counts as no fields given, with the same message as an
            // empty argument array.
            if (arguments[0] == null || arguments[0].isBlank()) {
                throw new IllegalArgumentException("Section field list must not be empty.");
            }
            List<RegionTpsSectionField> fields = parseFields(arguments[0]);
            OptionalInt headLimit = parseHead(arguments, fields);
            return new RegionTpsSectionRequest(fields, headLimit);
        } catch (IllegalArgumentException exception) {
            throw invalid(exception.getMessage());
        }
    }

    private static List<RegionTpsSectionField> parseFields(String rawFieldList) {
        // The limit -1 keeps trailing empty pieces, so "1m," or "1m,,Chunks" yields an empty field
        // and is rejected instead of silently dropped.
        String[] rawFields = rawFieldList.split(",", -1);
        List<RegionTpsSectionField> fields = new ArrayList<>(rawFields.length);
        for (String rawField : rawFields) {
            String fieldArgument = rawField.strip();
            if (fieldArgument.isEmpty()) {
                throw new IllegalArgumentException("Section field list contains an empty field.");
            }
            RegionTpsSectionField field = RegionTpsSectionField.fromArgument(fieldArgument);
            if (field == null) {
                throw new IllegalArgumentException("Unknown section field '" + fieldArgument + "'. Supported fields: "
                        + String.join(", ", RegionTpsSectionField.SUPPORTED_LABELS) + ".");
            }
            // A repeat is reported with its canonical label, e.g. "1m,1M" reports '1m' as
            // repeated. This check runs before the request constructor's own duplicate check.
            if (fields.contains(field)) {
                throw new IllegalArgumentException("Section field '" + field.label() + "' is repeated.");
            }
            fields.add(field);
        }
        // Returns an immutable list in the order the user wrote the fields, which is also the
        // order they are rendered.
        return List.copyOf(fields);
    }

    private static OptionalInt parseHead(String[] arguments, List<RegionTpsSectionField> fields) {
        if (arguments.length == 1) {
            return OptionalInt.empty();
        }
        // When a modifier is present, exactly three tokens are allowed: the fields, "head" in any
        // case, and the number.
        if (arguments.length != 3 || arguments[1] == null || !arguments[1].equalsIgnoreCase("head")) {
            throw new IllegalArgumentException("Section supports only the optional 'head N' modifier.");
        }
        // head only trims the entity count list, so it is refused unless EntityCounts was
        // selected.
        if (!fields.contains(RegionTpsSectionField.ENTITY_COUNTS)) {
            throw new IllegalArgumentException("Section head requires the EntityCounts field.");
        }
        String rawHead = arguments[2];
        // The digit-only check rejects signs and non-ASCII digits that parseInt would accept, e.g.
        // "+5", "-1" or full-width digits.
        if (rawHead == null || rawHead.isEmpty() || !containsOnlyAsciiDigits(rawHead)) {
            throw new IllegalArgumentException("Section head must be a non-negative integer.");
        }
        // Digit strings that overflow an int, e.g. "99999999999", still fail parseInt and get the
        // same message.
        try {
            return OptionalInt.of(Integer.parseInt(rawHead));
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Section head must be a non-negative integer.");
        }
    }

    private static boolean containsOnlyAsciiDigits(String value) {
        for (int index = 0; index < value.length(); index++) {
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

/*
 * Filters rendered chat records with a POSIX ERE compiled from the match stage. Each record is
 * flattened to plain text and searched; by default matching records are kept, with -v the
 * non-matching ones are kept, and with -o each matched substring becomes its own plain component.
 * One work budget is shared by all records in a call and -o output is limited to
 * MAX_ONLY_MATCHING_PARTS parts in total; reaching either limit adds a truncation notice and
 * stops. An empty result becomes a single no-match notice.
 */
package local.ndxf.plugin.foliaregiontps;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

final class RegionTpsOutputMatcher {
    static final int MAX_ONLY_MATCHING_PARTS = 128;
    static final String NO_MATCH_MESSAGE = "NO MATCHING OUTPUT FOUND";

    private static final PlainTextComponentSerializer PLAIN_TEXT = PlainTextComponentSerializer.plainText();

    private final PosixErePattern expression;
    private final RegionTpsMatchOptions options;

    private RegionTpsOutputMatcher(PosixErePattern expression, RegionTpsMatchOptions options) {
        this.expression = expression;
        this.options = options;
    }

    static RegionTpsOutputMatcher compile(String expression, RegionTpsMatchOptions options) {
        Objects.requireNonNull(options, "options");
        // Only ignoreCase affects compiling; the other two flags are read in apply.
        return new RegionTpsOutputMatcher(PosixErePattern.compile(expression, options.ignoreCase()), options);
    }

    List<Component> apply(List<Component> records) {
        return apply(records, records);
    }

    /**
     * Records are paired by index: the search runs on the plain text of the searchable record,
     * while the kept output is the displayed record at the same index. This lets hover summaries
     * be matched against their expanded text.
     */
    List<Component> apply(List<Component> searchableRecords, List<Component> displayedRecords) {
        Objects.requireNonNull(searchableRecords, "searchableRecords");
        Objects.requireNonNull(displayedRecords, "displayedRecords");
        if (searchableRecords.size() != displayedRecords.size()) {
            throw new IllegalArgumentException("Searchable and displayed record counts must match.");
        }
        List<Component> filteredRecords = new ArrayList<>();
        // A new budget per call, shared by every record in the loop, so the limit covers the whole
        // output.
        PosixErePattern.WorkBudget workBudget = PosixErePattern.newWorkBudget();
        int remainingOnlyMatchingParts = MAX_ONLY_MATCHING_PARTS;
        for (int index = 0; index < searchableRecords.size(); index++) {
            Component searchableRecord = searchableRecords.get(index);
            Component displayedRecord = displayedRecords.get(index);
            String plainText = PLAIN_TEXT.serialize(searchableRecord);
            // -v is checked first, so -v together with -o behaves like -v alone.
            if (options.invertSelection()) {
                PosixErePattern.MatchStatus status = expression.find(plainText, workBudget);
                if (status.truncated()) {
                    filteredRecords.add(truncationNotice());
                    break;
                }
                if (!status.matched()) {
                    filteredRecords.add(displayedRecord);
                }
            } else if (options.onlyMatching()) {
                PosixErePattern.MatchingParts matchingParts = expression.matchingParts(
                        plainText,
                        remainingOnlyMatchingParts,
                        workBudget
                );
                // Matched parts become plain unstyled text; the displayed record is not used in
                // this mode.
                matchingParts.parts().forEach(match -> filteredRecords.add(Component.text(match)));
                remainingOnlyMatchingParts -= matchingParts.parts().size();
                // Example: if one record yields 128 parts, the count reaches 0 and the notice is
                // added even when no records are left.
                if (matchingParts.truncated() || remainingOnlyMatchingParts == 0) {
                    filteredRecords.add(truncationNotice());
                    break;
                }
            } else {
                PosixErePattern.MatchStatus status = expression.find(plainText, workBudget);
                if (status.truncated()) {
                    filteredRecords.add(truncationNotice());
                    break;
                }
                if (status.matched()) {
                    filteredRecords.add(displayedRecord);
                }
            }
        }
        // Also covers an empty input list; when a truncation notice was added the list is not
        // empty, so no no-match notice follows.
        if (filteredRecords.isEmpty()) {
            filteredRecords.add(noMatchNotice());
        }
        return List.copyOf(filteredRecords);
    }

    private static Component truncationNotice() {
        return Component.text("Match output was truncated to protect server performance.", NamedTextColor.YELLOW);
    }

    private static Component noMatchNotice() {
        return Component.text(NO_MATCH_MESSAGE, NamedTextColor.YELLOW);
    }
}

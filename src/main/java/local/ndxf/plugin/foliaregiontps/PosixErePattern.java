package local.ndxf.plugin.foliaregiontps;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** An immutable wrapper around a compiled POSIX ERE program. */
final class PosixErePattern {

    /** Maximum matching operations allowed per work budget. */
    private static final int MAX_MATCHING_OPERATIONS = 1_000_000;

    private final PosixEreCompiler.Program program;

    private PosixErePattern(PosixEreCompiler.Program program) {
        this.program = program;
    }

    static PosixErePattern compile(String expression, boolean ignoreCase) {
        return new PosixErePattern(PosixEreCompiler.compile(expression, ignoreCase));
    }

    boolean findsMatch(String record) {
        return find(record, newWorkBudget()).matched();
    }

    /** Searches for a match while sharing the caller's operation budget. */
    MatchStatus find(String record, WorkBudget workBudget) {
        Objects.requireNonNull(record, "record");
        Objects.requireNonNull(workBudget, "workBudget");
        PosixEreCompiler.SearchResult result = program.findFirst(record, 0, workBudget);
        return new MatchStatus(result.range() != null, result.truncated());
    }

    /**
     * Returns the non-empty matching substrings of the record, scanning left to right, up to
     * {@code maximumParts}.
     */
    MatchingParts matchingParts(String record, int maximumParts) {
        return matchingParts(record, maximumParts, newWorkBudget());
    }

    /** Variant that shares the caller's operation budget. */
    MatchingParts matchingParts(String record, int maximumParts, WorkBudget workBudget) {
        Objects.requireNonNull(record, "record");
        Objects.requireNonNull(workBudget, "workBudget");
        if (maximumParts <= 0) {
            throw new IllegalArgumentException("Maximum matching parts must be positive.");
        }

        List<String> matchingParts = new ArrayList<>();
        int searchStart = 0;
        PosixEreCompiler.Workspace workspace = program.newWorkspace();
        // The condition uses <= so an empty match at the end of the record can still be found.
        while (searchStart <= record.length()) {
            PosixEreCompiler.SearchResult result = program.findFirst(
                    record,
                    searchStart,
                    workBudget,
                    workspace,
                    true
            );
            // An exhausted budget returns the parts found so far, marked truncated.
            if (result.truncated()) {
                return new MatchingParts(matchingParts, true);
            }
            PosixEreCompiler.MatchRange match = result.range();
            if (match == null) {
                break;
            }
            if (match.start() < match.end()) {
                matchingParts.add(record.substring(match.start(), match.end()));
                if (matchingParts.size() == maximumParts) {
                    // Stop at the maximum number of parts and mark the result truncated.
                    return new MatchingParts(matchingParts, true);
                }
                // Continue from the end of a non-empty part.
                searchStart = match.end();
            } else {
                // Empty match: advance by one codepoint to avoid looping at the same position.
                searchStart = nextCharacterIndex(record, match.start());
            }
        }
        return new MatchingParts(matchingParts, false);
    }

    /** Creates a fresh work budget. */
    static WorkBudget newWorkBudget() {
        return new WorkBudget(MAX_MATCHING_OPERATIONS);
    }

    private static int nextCharacterIndex(String value, int currentIndex) {
        if (currentIndex >= value.length()) {
            // Returning one past the end ends the loop after an empty match at the end of the
            // record.
            return value.length() + 1;
        }
        return currentIndex + Character.charCount(value.codePointAt(currentIndex));
    }

    record MatchStatus(boolean matched, boolean truncated) {
    }

    record MatchingParts(List<String> parts, boolean truncated) {

        MatchingParts {
            // Defensive copy keeps the record immutable and rejects null elements.
            parts = List.copyOf(parts);
        }
    }

    /** Mutable operation budget that stays exhausted once exceeded. */
    static final class WorkBudget {

        private int remainingOperations;
        private boolean exhausted;

        private WorkBudget(int maximumOperations) {
            this.remainingOperations = maximumOperations;
        }

        /** Consumes one operation and returns whether matching may continue. */
        boolean consume() {
            return consume(1);
        }

        /**
         * Consumes all requested operations, or marks the budget exhausted if they exceed what remains.
         */
        boolean consume(int operations) {
            if (operations < 0) {
                throw new IllegalArgumentException("Operation count must not be negative.");
            }
            // Once exhausted, every later call fails, even for zero operations.
            if (exhausted || operations > remainingOperations) {
                exhausted = true;
                return false;
            }
            remainingOperations -= operations;
            return true;
        }

        boolean isExhausted() {
            return exhausted;
        }
    }
}

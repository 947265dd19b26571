/*
 * Three-way outcome of reading /regiontps arguments as a section command: the input has no section
 * stage, it parsed into a command request, or it failed with a non-blank message.
 */
package local.ndxf.plugin.foliaregiontps;

import java.util.Objects;

sealed interface RegionTpsSectionCommandParseResult
        permits RegionTpsSectionCommandParseResult.NotSection,
                RegionTpsSectionCommandParseResult.Success,
                RegionTpsSectionCommandParseResult.Failure {

    /**
     * Signals that the arguments are not a section command at all, as opposed to a malformed one.
     */
    record NotSection() implements RegionTpsSectionCommandParseResult {}

    record Success(RegionTpsSectionCommandRequest request) implements RegionTpsSectionCommandParseResult {

        public Success {
            Objects.requireNonNull(request, "request");
        }
    }

    record Failure(String message) implements RegionTpsSectionCommandParseResult {

        public Failure {
            if (message == null || message.isBlank()) {
                throw new IllegalArgumentException("message must not be blank");
            }
        }
    }
}

/*
 * Result of parsing a query command: either a non-null query or a non-blank failure message, with
 * the sealed permits letting callers switch over both records.
 */
package local.ndxf.plugin.foliaregiontps;

import java.util.Objects;

sealed interface RegionTpsQueryParseResult
        permits RegionTpsQueryParseResult.Success, RegionTpsQueryParseResult.Failure {
    record Success(RegionTpsQuery query) implements RegionTpsQueryParseResult {
        public Success {
            Objects.requireNonNull(query, "query");
        }
    }

    record Failure(String message) implements RegionTpsQueryParseResult {
        public Failure {
            if (message == null || message.isBlank()) {
                throw new IllegalArgumentException("message must not be blank");
            }
        }
    }
}

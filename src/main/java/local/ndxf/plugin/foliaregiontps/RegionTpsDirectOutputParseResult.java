/*
 * Carries the result of parsing a direct-output command: either a parsed request or a failure
 * message ready to show the sender.
 */
package local.ndxf.plugin.foliaregiontps;

sealed interface RegionTpsDirectOutputParseResult
        permits RegionTpsDirectOutputParseResult.Success, RegionTpsDirectOutputParseResult.Failure {
    record Success(RegionTpsDirectOutputRequest request) implements RegionTpsDirectOutputParseResult {
    }

    record Failure(String message) implements RegionTpsDirectOutputParseResult {
    }
}

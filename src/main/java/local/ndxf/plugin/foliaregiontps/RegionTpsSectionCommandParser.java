/*
 * Splits /regiontps arguments at the first "| section" pair. The tokens before it form a prefix
 * with an optional #ID and an entity-statistics mode, and the tokens after it go to
 * RegionTpsSectionParser. Both are then combined into a RegionTpsSectionCommandRequest. Each
 * IllegalArgumentException raised by prefix parsing, section parsing or request validation is
 * caught and returned as a Failure result.
 */
package local.ndxf.plugin.foliaregiontps;

import java.util.Arrays;
import java.util.OptionalLong;

final class RegionTpsSectionCommandParser {

    private static final String USAGE = "/regiontps [detail|extensive] | section <field,...> [head N] "
            + "or /regiontps #ID [detail|extensive] | section <field,...> [head N]";

    private RegionTpsSectionCommandParser() {}

    static RegionTpsSectionCommandParseResult parse(String[] arguments) {
        if (arguments == null) {
            return new RegionTpsSectionCommandParseResult.NotSection();
        }
        int pipelineIndex = findSectionPipeline(arguments);
        if (pipelineIndex < 0) {
            return new RegionTpsSectionCommandParseResult.NotSection();
        }
        Prefix prefix;
        try {
            // Only the tokens before the pipe form the prefix; e.g.
            // ["#5","detail","|","section","1m"] has pipelineIndex 2 and gives the prefix
            // ["#5","detail"].
            prefix = parsePrefix(Arrays.copyOf(arguments, pipelineIndex));
        } catch (IllegalArgumentException exception) {
            return new RegionTpsSectionCommandParseResult.Failure(
                    exception.getMessage() + " Usage: " + USAGE);
        }
        RegionTpsSectionRequest section;
        try {
            // pipelineIndex + 2 skips both "|" and "section", so in the example above the section
            // arguments are ["1m"]. An empty array here is rejected by the section parser.
            section = RegionTpsSectionParser.parse(Arrays.copyOfRange(arguments, pipelineIndex + 2, arguments.length));
        } catch (IllegalArgumentException exception) {
            // RegionTpsSectionParser already includes its own short usage suffix.
            return new RegionTpsSectionCommandParseResult.Failure(exception.getMessage());
        }
        // The request constructor enforces that EntityCounts needs a mode that includes entity
        // counts, so that rule fails here with the full command usage appended.
        try {
            return new RegionTpsSectionCommandParseResult.Success(new RegionTpsSectionCommandRequest(
                    prefix.regionId(), prefix.entityStatisticsMode(), section));
        } catch (IllegalArgumentException exception) {
            return new RegionTpsSectionCommandParseResult.Failure(exception.getMessage() + " Usage: " + USAGE);
        }
    }

    private static int findSectionPipeline(String[] arguments) {
        // The loop stops one token early because it reads index + 1. The "|" must be its own token
        // and match exactly, while "section" matches in any case.
        for (int index = 0; index + 1 < arguments.length; index++) {
            if ("|".equals(arguments[index]) && "section".equalsIgnoreCase(arguments[index + 1])) {
                return index;
            }
        }
        return -1;
    }

    private static Prefix parsePrefix(String[] arguments) {
        if (arguments.length == 0) {
            return new Prefix(OptionalLong.empty(), EntityStatisticsMode.NONE);
        }
        if (RegionTpsRegionRequest.isSelector(arguments[0])) {
            // A selector prefix may hold at most two tokens, the #ID and one mode word.
            if (arguments.length > 2) {
                throw new IllegalArgumentException("Section prefix must not contain another pipeline stage.");
            }
            RegionTpsRegionRequest regionRequest;
            try {
                regionRequest = RegionTpsRegionRequest.parse(arguments);
            } catch (IllegalArgumentException exception) {
                // The region parser appends its display usage; parse() appends the section usage.
                throw new IllegalArgumentException(exception.getMessage().split(" Usage: ", 2)[0]);
            }
            return new Prefix(OptionalLong.of(regionRequest.regionId()), regionRequest.entityStatisticsMode());
        }
        // Without an #ID the prefix may only be a single mode word. Unknown words, for which
        // fromArgument returns null, fall through to the error below.
        if (arguments.length == 1) {
            EntityStatisticsMode mode = EntityStatisticsMode.fromArgument(arguments[0]);
            if (mode != null) {
                return new Prefix(OptionalLong.empty(), mode);
            }
        }
        throw new IllegalArgumentException(
                "Section prefix must be empty, detail/extensive, or #ID with optional detail/extensive.");
    }

    /**
     * Parsed prefix; an empty regionId means the section is rendered for all regions.
     */
    private record Prefix(OptionalLong regionId, EntityStatisticsMode entityStatisticsMode) {}
}

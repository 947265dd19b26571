/*
 * Holds a parsed direct-output request: entity statistics mode, display mode and optional output
 * matcher. The compact constructor rejects nulls and any JSON request with a matcher, so every
 * instance keeps the rule the parser also checks; the two-argument constructor uses text display.
 */
package local.ndxf.plugin.foliaregiontps;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.kyori.adventure.text.Component;

record RegionTpsDirectOutputRequest(
        EntityStatisticsMode entityStatisticsMode,
        RegionTpsDisplayMode displayMode,
        Optional<RegionTpsOutputMatcher> outputMatcher
) {
    RegionTpsDirectOutputRequest(
            EntityStatisticsMode entityStatisticsMode,
            Optional<RegionTpsOutputMatcher> outputMatcher
    ) {
        this(entityStatisticsMode, RegionTpsDisplayMode.TEXT, outputMatcher);
    }

    RegionTpsDirectOutputRequest {
        Objects.requireNonNull(entityStatisticsMode, "entityStatisticsMode");
        Objects.requireNonNull(displayMode, "displayMode");
        Objects.requireNonNull(outputMatcher, "outputMatcher");
        if (displayMode == RegionTpsDisplayMode.JSON && outputMatcher.isPresent()) {
            throw new IllegalArgumentException("JSON display cannot be combined with match.");
        }
    }

    /**
     * Returns the records unchanged when there is no matcher, otherwise the matcher's result,
     * searching and showing the same list.
     */
    List<Component> filter(List<Component> records) {
        return outputMatcher.map(matcher -> matcher.apply(records)).orElse(records);
    }
}

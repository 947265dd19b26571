/*
 * Computes tab-completion suggestions for the regiontps command from the words typed so far.
 * complete picks a branch by the first word (save, terse, query, a region selector or the
 * direct-output forms). The selector and direct-output branches share completePipeline, which
 * locates the pipes, decides which stage the last word belongs to, and offers stage names, display
 * modes, section fields or match options. Every list passes through matching, a case-insensitive
 * prefix test on the word being typed.
 */
package local.ndxf.plugin.foliaregiontps;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class RegionTpsCommandCompletions {
    /**
     * Offered only for the first word; "#" starts the help's "#ID" region form and "|" starts a
     * pipeline directly.
     */
    private static final List<String> TOP_LEVEL_ARGUMENTS = List.of(
        "save",
        "terse",
        "query",
        "#",
        "detail",
        "extensive",
        "help",
        "|"
    );
    private static final List<String> ENTITY_STATISTICS_ARGUMENTS = List.of("detail", "extensive");
    /**
     * After a region selector, the second word may be a statistics mode or a pipe.
     */
    private static final List<String> REGION_SUFFIX_ARGUMENTS = List.of("detail", "extensive", "|");
    private static final List<String> PIPELINE_ARGUMENTS = List.of("match", "display", "section");
    private static final List<String> MATCH_OPTIONS = List.of("-i", "-v", "-o");
    private static final List<String> DISPLAY_MODES = Arrays.stream(RegionTpsDisplayMode.values())
        .map(RegionTpsDisplayMode::argument)
        .toList();
    /**
     * Display modes other than JSON, suggested beyond a second pipe; the help text says JSON
     * always remains complete, so only the other modes are offered once match has been applied.
     */
    private static final List<String> FILTERED_DISPLAY_MODES = Arrays.stream(RegionTpsDisplayMode.values())
        .filter(mode -> mode != RegionTpsDisplayMode.JSON)
        .map(RegionTpsDisplayMode::argument)
        .toList();

    private RegionTpsCommandCompletions() {
    }

    static List<String> complete(String[] arguments) {
        if (arguments == null || arguments.length == 0) {
            return List.of();
        }

        // Only the last word, the one being typed, is completed; the earlier words only choose the
        // branch.
        int currentIndex = arguments.length - 1;
        String current = arguments[currentIndex];

        if (arguments.length == 1) {
            return matching(TOP_LEVEL_ARGUMENTS, current);
        }

        if (arguments[0].equalsIgnoreCase("save")) {
            return completeSave(currentIndex, current);
        }

        // terse takes no further arguments and query conditions are free text, so neither gets
        // suggestions.
        if (arguments[0].equalsIgnoreCase("terse")) {
            return List.of();
        }

        if (arguments[0].equalsIgnoreCase("query")) {
            return List.of();
        }

        if (RegionTpsRegionRequest.isSelector(arguments[0])) {
            return completeRegion(arguments, currentIndex, current);
        }

        // For direct output the first pipe sits at index 0 when there is no statistics mode, or at
        // index 1 after one; for example "detail |" puts it at 1.
        int firstPipelineIndex = EntityStatisticsMode.fromArgument(arguments[0]) == null ? 0 : 1;
        return completePipeline(arguments, firstPipelineIndex, currentIndex, current, PIPELINE_ARGUMENTS);
    }

    private static List<String> completeSave(int currentIndex, String current) {
        if (currentIndex == 1) {
            // Suggests one example file name for the save name slot.
            return matching(List.of("regiontps.json"), current);
        }
        if (currentIndex == 2) {
            return matching(ENTITY_STATISTICS_ARGUMENTS, current);
        }
        return List.of();
    }

    /**
     * Mirrors direct output, except that the pipe can follow the selector (index 1) or a
     * statistics mode (index 2) and only display and section are offered as stages; any other
     * second word ends suggestions.
     */
    private static List<String> completeRegion(String[] arguments, int currentIndex, String current) {
        if (currentIndex == 1) {
            return matching(REGION_SUFFIX_ARGUMENTS, current);
        }

        int pipelineIndex;
        if (arguments[1].equals("|")) {
            pipelineIndex = 1;
        } else if (EntityStatisticsMode.fromArgument(arguments[1]) != null) {
            pipelineIndex = 2;
        } else {
            return List.of();
        }

        return completePipeline(arguments, pipelineIndex, currentIndex, current, List.of("display", "section"));
    }

    private static List<String> completePipeline(
        String[] arguments,
        int firstPipelineIndex,
        int currentIndex,
        String current,
        List<String> firstStages
    ) {
        // On the slot where the first pipe belongs, only "|" is suggested.
        if (currentIndex == firstPipelineIndex) {
            return matching(List.of("|"), current);
        }

        // If that slot holds anything but a pipe, no later word is completed.
        if (firstPipelineIndex >= arguments.length || !arguments[firstPipelineIndex].equals("|")) {
            return List.of();
        }

        // For the word right after the last pipe, the first pipe offers firstStages, and a later
        // pipe offers only what trailingStages allows.
        int lastPipelineIndex = lastPipelineIndex(arguments, firstPipelineIndex, currentIndex);
        if (currentIndex == lastPipelineIndex + 1) {
            List<String> stages = lastPipelineIndex == firstPipelineIndex
                ? firstStages
                : trailingStages(arguments, firstPipelineIndex);
            return matching(stages, current);
        }

        // Beyond a second pipe, only the display mode slot is completed, and only with the
        // filtered modes.
        if (lastPipelineIndex > firstPipelineIndex) {
            return completeDisplayStage(arguments, lastPipelineIndex, currentIndex, current, true);
        }

        String stage = arguments[firstPipelineIndex + 1];
        if (stage.equalsIgnoreCase("display")) {
            return completeDisplayStage(arguments, firstPipelineIndex, currentIndex, current, false);
        }

        if (stage.equalsIgnoreCase("section")) {
            return completeSectionStage(arguments, firstPipelineIndex, currentIndex, current);
        }

        if (!stage.equalsIgnoreCase("match")) {
            return List.of();
        }

        // Once the arguments so far form a complete match stage, only a further pipe is offered.
        RegionTpsDirectOutputParseResult completed = RegionTpsDirectOutputParser.parse(
            Arrays.copyOf(arguments, currentIndex)
        );
        // The parse covers only the words before the one being typed; for ["|", "match", "-i",
        // "x", ""] it sees "| match -i x", and a present outputMatcher means the pattern has been
        // given.
        if (completed instanceof RegionTpsDirectOutputParseResult.Success success
                && success.request().outputMatcher().isPresent()) {
            return matching(List.of("|"), current);
        }
        return matching(MATCH_OPTIONS, current);
    }

    private static List<String> completeDisplayStage(
        String[] arguments,
        int pipelineIndex,
        int currentIndex,
        String current,
        boolean filtered
    ) {
        // Only the word directly after "display" gets modes; with the pipe at index 1, the mode is
        // at index 3.
        if (currentIndex == pipelineIndex + 2 && arguments[pipelineIndex + 1].equalsIgnoreCase("display")) {
            return matching(filtered ? FILTERED_DISPLAY_MODES : DISPLAY_MODES, current);
        }
        return List.of();
    }

    private static List<String> completeSectionStage(
        String[] arguments,
        int pipelineIndex,
        int currentIndex,
        String current
    ) {
        // The field list is the word after "section"; "head" is offered only when that list
        // includes EntityCounts, and the number after head gets no suggestion.
        int fieldIndex = pipelineIndex + 2;
        if (currentIndex == fieldIndex) {
            return completeSectionFields(current);
        }
        if (fieldIndex >= arguments.length
                || !containsSectionField(arguments[fieldIndex], RegionTpsSectionField.ENTITY_COUNTS)) {
            return List.of();
        }
        if (currentIndex == fieldIndex + 1) {
            return matching(List.of("head"), current);
        }
        if (currentIndex == fieldIndex + 2 && arguments[fieldIndex + 1].equalsIgnoreCase("head")) {
            return List.of();
        }
        return List.of();
    }

    private static List<String> completeSectionFields(String current) {
        // The word is split at its last comma: earlier fields stay as the prefix and only the
        // fragment after it is completed. For "Center,Ch" the prefix is "Center," and the fragment
        // "Ch", so if the prefix parses, results take the form "Center," plus an unselected label
        // starting with "ch" in any case.
        int separatorIndex = current.lastIndexOf(',');
        String prefix = separatorIndex < 0 ? "" : current.substring(0, separatorIndex + 1);
        String fragment = current.substring(separatorIndex + 1);
        Set<RegionTpsSectionField> selected = selectedSectionFields(prefix);
        if (selected == null) {
            return List.of();
        }

        String normalizedFragment = fragment.toLowerCase(Locale.ROOT);
        return Arrays.stream(RegionTpsSectionField.values())
            .filter(field -> !selected.contains(field))
            .map(RegionTpsSectionField::label)
            .filter(label -> label.toLowerCase(Locale.ROOT).startsWith(normalizedFragment))
            .map(label -> prefix + label)
            .toList();
    }

    // Returns null when the comma-separated prefix holds an unknown or repeated field.
    private static Set<RegionTpsSectionField> selectedSectionFields(String prefix) {
        Set<RegionTpsSectionField> selected = EnumSet.noneOf(RegionTpsSectionField.class);
        if (prefix.isEmpty()) {
            return selected;
        }

        // The trailing comma is dropped first; split with limit -1 keeps empty tokens, so
        // "Center,," passes an empty token to fromArgument instead of skipping it.
        String withoutTrailingSeparator = prefix.substring(0, prefix.length() - 1);
        for (String token : withoutTrailingSeparator.split(",", -1)) {
            RegionTpsSectionField field = RegionTpsSectionField.fromArgument(token);
            if (field == null || !selected.add(field)) {
                return null;
            }
        }
        return selected;
    }

    private static boolean containsSectionField(String fieldList, RegionTpsSectionField expected) {
        // Also splits with limit -1, and returns true as soon as one token parses to the expected
        // field.
        for (String token : fieldList.split(",", -1)) {
            if (RegionTpsSectionField.fromArgument(token) == expected) {
                return true;
            }
        }
        return false;
    }

    private static List<String> trailingStages(String[] arguments, int firstPipelineIndex) {
        // After a first stage of match, the only further stage offered is display; after any other
        // first stage, nothing is offered.
        if (firstPipelineIndex + 1 < arguments.length && arguments[firstPipelineIndex + 1].equalsIgnoreCase("match")) {
            return List.of("display");
        }
        return List.of();
    }

    /**
     * Scans only the words before currentIndex, so a "|" that is still being typed is not counted
     * as a pipe yet.
     */
    private static int lastPipelineIndex(String[] arguments, int firstPipelineIndex, int currentIndex) {
        int lastPipelineIndex = firstPipelineIndex;
        for (int index = firstPipelineIndex + 1; index < currentIndex; index++) {
            if (arguments[index].equals("|")) {
                lastPipelineIndex = index;
            }
        }
        return lastPipelineIndex;
    }

    /**
     * Case-insensitive prefix filter that keeps each value's original spelling and order; an empty
     * input returns every value.
     */
    private static List<String> matching(List<String> values, String input) {
        String prefix = input.toLowerCase(Locale.ROOT);
        return values.stream()
            .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix))
            .toList();
    }
}

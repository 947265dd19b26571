/*
 * Turns the /regiontps argument array into a direct-output request or a failure. An optional first
 * argument picks the entity statistics mode. The remaining arguments are joined with single spaces
 * and split again with shell-like quoting, so a quoted expression may contain spaces or a pipe.
 * The tokens are then read as a pipeline of at most one match stage followed by at most one final
 * display stage. The helpers signal syntax errors with IllegalArgumentException, which parse
 * catches and returns as a Failure with the usage text appended.
 */
package local.ndxf.plugin.foliaregiontps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

final class RegionTpsDirectOutputParser {
    /**
     * Appended by failure() to every message caught in parse, so the sender sees both the reason
     * and the accepted forms.
     */
    private static final String DIRECT_OUTPUT_USAGE =
            "/regiontps [detail|extensive] [| display <text|json|tellraw>] "
                    + "or /regiontps [detail|extensive] | match [-i] [-v] [-o] \"POSIX ERE\" [| display <text|tellraw>]";

    private RegionTpsDirectOutputParser() {
    }

    static RegionTpsDirectOutputParseResult parse(String[] arguments) {
        // A null array is rejected here directly, so this message does not get the usage text that
        // failure() adds.
        if (arguments == null) {
            return new RegionTpsDirectOutputParseResult.Failure("Invalid command arguments.");
        }
        EntityStatisticsMode mode = EntityStatisticsMode.NONE;
        int nextArgument = 0;
        if (arguments.length > 0) {
            // The first argument is consumed only when fromArgument recognizes it; otherwise it
            // stays in place and must begin the pipeline.
            EntityStatisticsMode selectedMode = EntityStatisticsMode.fromArgument(arguments[0]);
            if (selectedMode != null) {
                mode = selectedMode;
                nextArgument = 1;
            }
        }
        // No arguments, or only a mode word, gives plain text output with no filter.
        if (nextArgument == arguments.length) {
            return success(mode, RegionTpsDisplayMode.TEXT, Optional.empty());
        }
        try {
            // Joining and re-tokenizing lets a quoted expression that was split across several
            // arguments, such as "a and b", come back as a single token.
            List<ShellToken> tokens = tokenize(String.join(" ", Arrays.copyOfRange(arguments, nextArgument, arguments.length)));
            return parsePipeline(mode, tokens);
        } catch (IllegalArgumentException exception) {
            // Turns any syntax error thrown below into a Failure whose message also carries the
            // usage text.
            return failure(exception.getMessage());
        }
    }

    /**
     * Walks the tokens stage by stage. Each stage starts with an unquoted |; match takes every
     * token up to the next unquoted | and display takes exactly one value, which must end the
     * list. Example: | match -i "tick" | display tellraw gives an ignore-case matcher and TELLRAW.
     */
    private static RegionTpsDirectOutputParseResult parsePipeline(EntityStatisticsMode mode, List<ShellToken> tokens) {
        // A first argument that is neither a mode nor |, such as foo, fails here.
        if (tokens.isEmpty() || !tokens.getFirst().isUnquotedValue("|")) {
            throw new IllegalArgumentException("Expected a direct-output mode or pipeline.");
        }
        Optional<RegionTpsOutputMatcher> matcher = Optional.empty();
        RegionTpsDisplayMode displayMode = RegionTpsDisplayMode.TEXT;
        boolean displaySelected = false;
        int index = 0;
        while (index < tokens.size()) {
            // The loop only resumes at the index of an unquoted |, because a match clause stops at
            // the next | and display must end the list.
            requireToken(tokens, index, "|", "Expected | before a pipeline command.");
            index++;
            if (index >= tokens.size()) {
                throw new IllegalArgumentException("Expected match or display after |.");
            }
            ShellToken command = tokens.get(index++);
            if (command.isUnquotedValue("match")) {
                if (matcher.isPresent()) {
                    throw new IllegalArgumentException("The match pipeline can be used only once.");
                }
                if (displaySelected) {
                    throw new IllegalArgumentException("The display pipeline must be the final stage.");
                }
                // A | inside quotes is not unquoted, so it stays part of the expression instead of
                // ending the clause.
                int clauseEnd = nextPipelineIndex(tokens, index);
                matcher = Optional.of(parseMatchClause(tokens.subList(index, clauseEnd)));
                index = clauseEnd;
                continue;
            }
            if (!command.isUnquotedValue("display")) {
                throw new IllegalArgumentException("Unknown pipeline command. Supported commands are match and display.");
            }
            if (displaySelected) {
                throw new IllegalArgumentException("The display pipeline can be used only once.");
            }
            if (index >= tokens.size()) {
                throw new IllegalArgumentException("Expected text, json, or tellraw after display.");
            }
            ShellToken displayToken = tokens.get(index++);
            // A quoted value such as 'json' is refused, so only a bare word selects the format.
            if (!displayToken.isUnquoted()) {
                throw new IllegalArgumentException("The display value must not be quoted.");
            }
            displayMode = RegionTpsDisplayMode.fromArgument(displayToken.value());
            if (displayMode == null) {
                throw new IllegalArgumentException("Unknown display value. Supported values are text, json, and tellraw.");
            }
            displaySelected = true;
            // Any token after the display value, including another |, is an error.
            if (index < tokens.size()) {
                throw new IllegalArgumentException("The display pipeline must be the final stage.");
            }
        }
        // Checked after the loop so | match "x" | display json fails with a clear reason; the
        // request constructor enforces the same rule.
        if (displayMode == RegionTpsDisplayMode.JSON && matcher.isPresent()) {
            throw new IllegalArgumentException("JSON display cannot be combined with match because filtered output would not be valid JSON.");
        }
        return success(mode, displayMode, matcher);
    }

    /**
     * The last token of the clause is the expression and every earlier token is an option; for
     * example -iv 'Region' gives ignoreCase and invertSelection. An empty clause, as in | match |
     * display text, fails with the quoting message.
     */
    private static RegionTpsOutputMatcher parseMatchClause(List<ShellToken> tokens) {
        if (tokens.isEmpty()) {
            throw new IllegalArgumentException("The POSIX ERE must be enclosed in single or double quotes.");
        }
        ShellToken expressionToken = tokens.getLast();
        // A token that mixes quoted and bare text, like a'b', is not fully quoted and is refused.
        if (!expressionToken.isFullyQuoted()) {
            throw new IllegalArgumentException("The POSIX ERE must be enclosed in single or double quotes.");
        }
        RegionTpsMatchOptions options = parseOptions(tokens.subList(0, tokens.size() - 1));
        // parseOptions reports an unknown or malformed option as null.
        if (options == null) {
            throw new IllegalArgumentException("Unknown match option. Supported options are -i, -v, and -o.");
        }
        return RegionTpsOutputMatcher.compile(expressionToken.value(), options);
    }

    /**
     * Each option token must be unquoted, begin with - and have at least one letter after it.
     * Letters may be combined or repeated, so -io -i sets ignoreCase and onlyMatching. A lone -,
     * an unknown letter such as -x, or a quoted "-i" makes the method return null.
     */
    private static RegionTpsMatchOptions parseOptions(List<ShellToken> optionTokens) {
        boolean ignoreCase = false;
        boolean invertSelection = false;
        boolean onlyMatching = false;
        for (ShellToken token : optionTokens) {
            if (!token.isUnquoted() || token.value().length() < 2 || token.value().charAt(0) != '-') {
                return null;
            }
            for (int optionIndex = 1; optionIndex < token.value().length(); optionIndex++) {
                switch (token.value().charAt(optionIndex)) {
                    case 'i' -> ignoreCase = true;
                    case 'v' -> invertSelection = true;
                    case 'o' -> onlyMatching = true;
                    default -> {
                        return null;
                    }
                }
            }
        }
        // When no flag is set, including an empty option list, the shared DEFAULT instance is
        // returned.
        return ignoreCase || invertSelection || onlyMatching
                ? new RegionTpsMatchOptions(ignoreCase, invertSelection, onlyMatching)
                : RegionTpsMatchOptions.DEFAULT;
    }

    /**
     * Gives the index of the next unquoted | at or after start, or the list size when there is
     * none, so subList then runs to the end.
     */
    private static int nextPipelineIndex(List<ShellToken> tokens, int start) {
        for (int index = start; index < tokens.size(); index++) {
            if (tokens.get(index).isUnquotedValue("|")) {
                return index;
            }
        }
        return tokens.size();
    }

    private static void requireToken(List<ShellToken> tokens, int index, String value, String message) {
        if (index >= tokens.size() || !tokens.get(index).isUnquotedValue(value)) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Splits on whitespace outside quotes. Inside one token, quoted parts, escaped characters and
     * plain characters join up, so ab"c d"e becomes the single token abc de with both flags set.
     */
    private static List<ShellToken> tokenize(String clause) {
        List<ShellToken> tokens = new ArrayList<>();
        int index = 0;
        while (index < clause.length()) {
            while (index < clause.length() && Character.isWhitespace(clause.charAt(index))) {
                index++;
            }
            if (index >= clause.length()) {
                break;
            }
            StringBuilder value = new StringBuilder();
            boolean quotedContent = false;
            boolean unquotedContent = false;
            while (index < clause.length() && !Character.isWhitespace(clause.charAt(index))) {
                char current = clause.charAt(index);
                if (current == '\'' || current == '"') {
                    QuoteResult quoted = readQuotedToken(clause, index, current);
                    value.append(quoted.value());
                    quotedContent = true;
                    index = quoted.nextIndex();
                } else if (current == '\\') {
                    if (index + 1 >= clause.length()) {
                        throw new IllegalArgumentException("Trailing shell escape in pipeline.");
                    }
                    value.append(clause.charAt(index + 1));
                    unquotedContent = true;
                    index += 2;
                } else {
                    value.append(current);
                    unquotedContent = true;
                    index++;
                }
            }
            // The two flags record whether any part of the token came from inside quotes and
            // whether any came from outside them; ShellToken's checks rely on them.
            tokens.add(new ShellToken(value.toString(), quotedContent, unquotedContent));
        }
        return List.copyOf(tokens);
    }

    /**
     * Reads from just after the opening quote to the matching closing quote and returns the
     * content and the index after the closing quote. Single quotes take every character literally,
     * so a single quote can never appear inside them.
     */
    private static QuoteResult readQuotedToken(String clause, int quoteStart, char quote) {
        StringBuilder value = new StringBuilder();
        int index = quoteStart + 1;
        while (index < clause.length()) {
            char current = clause.charAt(index);
            if (current == quote) {
                return new QuoteResult(value.toString(), index + 1);
            }
            // Inside double quotes only \", \\ and \$ are unescaped; other backslashes are kept for the pattern.
            if (quote == '"' && current == '\\' && index + 1 < clause.length()) {
                char escaped = clause.charAt(index + 1);
                if (escaped == '"' || escaped == '\\' || escaped == '$') {
                    value.append(escaped);
                } else {
                    value.append('\\').append(escaped);
                }
                index += 2;
            } else {
                value.append(current);
                index++;
            }
        }
        // Reached only when the input ends before the closing quote.
        throw new IllegalArgumentException("Unclosed quoted POSIX ERE.");
    }

    private static RegionTpsDirectOutputParseResult.Success success(
            EntityStatisticsMode mode,
            RegionTpsDisplayMode displayMode,
            Optional<RegionTpsOutputMatcher> matcher
    ) {
        return new RegionTpsDirectOutputParseResult.Success(
                new RegionTpsDirectOutputRequest(mode, displayMode, matcher)
        );
    }

    private static RegionTpsDirectOutputParseResult.Failure failure(String message) {
        return new RegionTpsDirectOutputParseResult.Failure(message + " Usage: " + DIRECT_OUTPUT_USAGE);
    }

    /**
     * isUnquoted means no part came from quotes, isFullyQuoted means every part did, and
     * isUnquotedValue compares case-insensitively, so MATCH and Display are accepted as well.
     */
    private record ShellToken(String value, boolean quotedContent, boolean unquotedContent) {
        private boolean isUnquoted() {
            return !quotedContent;
        }

        private boolean isFullyQuoted() {
            return quotedContent && !unquotedContent;
        }

        private boolean isUnquotedValue(String expectedValue) {
            return isUnquoted() && value.equalsIgnoreCase(expectedValue);
        }
    }

    /**
     * The content between the quotes and the index just past the closing quote, where tokenizing
     * continues.
     */
    private record QuoteResult(String value, int nextIndex) {
    }
}

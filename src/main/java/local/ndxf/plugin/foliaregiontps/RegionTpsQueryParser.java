/*
 * Turns raw command arguments into a RegionTpsQuery in three stages: rejoin and unquote, split on
 * whitespace, then parse by recursive descent in which not binds tighter than and, which binds
 * tighter than or. parse catches every IllegalArgumentException from these stages and from
 * RegionTpsQuery.comparison and returns a Failure with the usage text appended, so callers see no
 * exception. Limits on length, tokens and not nesting bound the work and the recursion depth for
 * any input.
 */
package local.ndxf.plugin.foliaregiontps;

import java.util.ArrayList;
import java.util.List;

final class RegionTpsQueryParser {
    /**
     * Counted on the text between the quotes after unescaping.
     */
    static final int MAX_EXPRESSION_LENGTH = 1024;
    /**
     * tokenize stops one token past this limit so parse can detect the overflow without splitting
     * the rest of the text.
     */
    static final int MAX_TOKENS = 128;
    static final int MAX_NOT_NESTING = 32;

    private static final String QUERY_USAGE =
            "/regiontps query \"<value> <operator> <compared-value> [and|or ...]\"";

    private RegionTpsQueryParser() {
    }

    /**
     * requireEnd after the parse rejects trailing tokens instead of silently ignoring them.
     */
    static RegionTpsQueryParseResult parse(String[] arguments) {
        if (arguments == null) {
            return failure("Invalid query arguments.");
        }
        try {
            String expression = readQuotedExpression(arguments);
            List<String> tokens = tokenize(expression);
            if (tokens.isEmpty()) {
                throw new IllegalArgumentException("Query condition must not be empty.");
            }
            if (tokens.size() > MAX_TOKENS) {
                throw new IllegalArgumentException("Query condition has too many tokens.");
            }
            Parser parser = new Parser(tokens);
            RegionTpsQuery.Expression root = parser.parseExpression();
            parser.requireEnd();
            return new RegionTpsQueryParseResult.Success(new RegionTpsQuery(root));
        } catch (IllegalArgumentException exception) {
            return failure(exception.getMessage());
        }
    }

    /**
     * The opening character picks the quote, ' or ", and only that character closes it. A
     * backslash escapes just that quote or another backslash; other backslashes stay literal, so
     * 'a \' b' yields a ' b. Only whitespace may follow the closing quote.
     */
    private static String readQuotedExpression(String[] arguments) {
        String raw = String.join(" ", arguments).strip();
        if (raw.isEmpty()) {
            throw new IllegalArgumentException("Query condition must be enclosed in single or double quotes.");
        }
        // Allows for the two enclosing quote characters.
        if (raw.length() > MAX_EXPRESSION_LENGTH + 2) {
            throw new IllegalArgumentException("Query condition exceeds " + MAX_EXPRESSION_LENGTH + " characters.");
        }
        char quote = raw.charAt(0);
        if (quote != '\'' && quote != '"') {
            throw new IllegalArgumentException("Query condition must be enclosed in single or double quotes.");
        }
        // Capacity guess for the text without its two quotes; max keeps it non-negative for
        // one-character input.
        StringBuilder expression = new StringBuilder(Math.max(0, raw.length() - 2));
        for (int index = 1; index < raw.length(); index++) {
            char current = raw.charAt(index);
            if (current == quote) {
                if (!raw.substring(index + 1).isBlank()) {
                    throw new IllegalArgumentException("Unexpected content after the quoted query condition.");
                }
                if (expression.length() > MAX_EXPRESSION_LENGTH) {
                    throw new IllegalArgumentException("Query condition exceeds " + MAX_EXPRESSION_LENGTH + " characters.");
                }
                return expression.toString();
            }
            // A backslash at the end or before any other character falls through and is appended
            // literally.
            if (current == '\\' && index + 1 < raw.length()) {
                char escaped = raw.charAt(index + 1);
                if (escaped == quote || escaped == '\\') {
                    expression.append(escaped);
                    index++;
                    continue;
                }
            }
            expression.append(current);
        }
        throw new IllegalArgumentException("Unclosed quoted query condition.");
    }

    /**
     * Splits on any whitespace, so operators need spaces around them: Players>3 is a single token
     * and later fails as an incomplete comparison.
     */
    private static List<String> tokenize(String expression) {
        List<String> tokens = new ArrayList<>();
        int index = 0;
        while (index < expression.length()) {
            while (index < expression.length() && Character.isWhitespace(expression.charAt(index))) {
                index++;
            }
            if (index >= expression.length()) {
                break;
            }
            int tokenStart = index;
            while (index < expression.length() && !Character.isWhitespace(expression.charAt(index))) {
                index++;
            }
            tokens.add(expression.substring(tokenStart, index));
            // Stopping at MAX_TOKENS + 1 is enough for parse to see the size check fail.
            if (tokens.size() > MAX_TOKENS) {
                break;
            }
        }
        return List.copyOf(tokens);
    }

    private static RegionTpsQueryParseResult.Failure failure(String message) {
        return new RegionTpsQueryParseResult.Failure(message + " Usage: " + QUERY_USAGE);
    }

    private static final class Parser {
        private final List<String> tokens;
        private int index;

        private Parser(List<String> tokens) {
            this.tokens = tokens;
        }

        /**
         * Grammar: expression is and-terms joined by or, and-term is unary terms joined by and,
         * unary is not unary or a comparison. Both loops fold to the left, so a or b or c becomes
         * or(or(a, b), c).
         */
        private RegionTpsQuery.Expression parseExpression() {
            return parseOr();
        }

        private RegionTpsQuery.Expression parseOr() {
            RegionTpsQuery.Expression expression = parseAnd();
            while (consume("or")) {
                expression = RegionTpsQuery.or(expression, parseAnd());
            }
            return expression;
        }

        private RegionTpsQuery.Expression parseAnd() {
            // Each and operand starts again at depth 0, because the limit applies only to
            // consecutive not keywords.
            RegionTpsQuery.Expression expression = parseUnary(0);
            while (consume("and")) {
                expression = RegionTpsQuery.and(expression, parseUnary(0));
            }
            return expression;
        }

        private RegionTpsQuery.Expression parseUnary(int notDepth) {
            if (!consume("not")) {
                return parseComparison();
            }
            // Thirty-two consecutive nots are accepted; the thirty-third throws, which caps
            // recursion depth.
            if (notDepth >= MAX_NOT_NESTING) {
                throw new IllegalArgumentException("Query has too many nested not operators.");
            }
            return RegionTpsQuery.not(parseUnary(notDepth + 1));
        }

        /**
         * Takes the next three tokens whatever they are, keywords included, and leaves validation
         * to RegionTpsQuery.comparison.
         */
        private RegionTpsQuery.Expression parseComparison() {
            if (remaining() < 3) {
                throw new IllegalArgumentException(
                        "Each comparison must be: value operator compared-value.");
            }
            String field = tokens.get(index++);
            String operator = tokens.get(index++);
            String expected = tokens.get(index++);
            return RegionTpsQuery.comparison(field, operator, expected);
        }

        /**
         * Case-sensitive, so AND is not a keyword; left unconsumed, it is rejected by requireEnd
         * or read as a field.
         */
        private boolean consume(String token) {
            if (index < tokens.size() && tokens.get(index).equals(token)) {
                index++;
                return true;
            }
            return false;
        }

        private int remaining() {
            return tokens.size() - index;
        }

        private void requireEnd() {
            if (index < tokens.size()) {
                throw new IllegalArgumentException(
                        "Expected and, or, or the end of the condition before " + tokens.get(index) + ".");
            }
        }
    }
}

/*
 * Holds a parsed boolean filter over region snapshot entries and tests each entry against it. The
 * parser builds the tree through the static factories and `comparison`, which decides for each
 * leaf between a list-membership check and a numeric comparison, checking field names and entity
 * IDs at build time by throwing IllegalArgumentException. Matching wraps the entry in a fresh
 * QueryContext, which builds its entity-count map and player-name set lazily, once per entry and
 * only if a leaf reads them. `requiredEntityStatisticsMode` and `requiresPlayerList` walk the same
 * tree without evaluating it, so a caller can learn which data the snapshot must carry.
 */
package local.ndxf.plugin.foliaregiontps;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class RegionTpsQuery {
    /**
     * Marks per-type count fields such as count.minecraft:pig; "count.entities" is caught by the
     * switch in numericSource before this prefix is ever examined.
     */
    private static final String ENTITY_COUNT_PREFIX = "count.";

    private final Expression expression;

    RegionTpsQuery(Expression expression) {
        this.expression = Objects.requireNonNull(expression, "expression");
    }

    /**
     * A new context per call keeps the lazily built map and set tied to this one entry, so they
     * are never reused for another region.
     */
    boolean matches(RegionSnapshot.RegionEntry entry) {
        return expression.matches(new QueryContext(entry));
    }

    /**
     * ALL as soon as any leaf reads per-type counts or tests entity-type membership, otherwise
     * NONE; a query like Players > 3 and tps.1m < 15 needs no entity statistics.
     */
    EntityStatisticsMode requiredEntityStatisticsMode() {
        return expression.requiresEntityCounts() ? EntityStatisticsMode.ALL : EntityStatisticsMode.NONE;
    }

    boolean requiresPlayerList() {
        return expression.requiresPlayerList();
    }

    static Expression and(Expression left, Expression right) {
        return new AndExpression(left, right);
    }

    static Expression or(Expression left, Expression right) {
        return new OrExpression(left, right);
    }

    static Expression not(Expression expression) {
        return new NotExpression(expression);
    }

    /**
     * The operator is resolved first, so an unknown operator fails before the field is checked.
     * Examples: PlayerList == Steve gives player membership, Entities == minecraft:pig gives
     * entity-type membership because the value is not a number, Entities > 100 compares the total
     * entity count, and count.minecraft:pig >= 5 compares one type's count.
     */
    static Expression comparison(String field, String operatorToken, String expectedToken) {
        ComparisonOperator operator = ComparisonOperator.fromToken(operatorToken);
        if (field.equals("PlayerList")) {
            requireEquality(operator, field);
            return new ListMembership(ListField.PLAYER_LIST, expectedToken);
        }

        // Null when the token is not a plain decimal; that null is what separates the two meanings
        // of Entities.
        BigDecimal expectedNumber = parseDecimalOrNull(expectedToken);
        if (field.equals("Entities") && expectedNumber == null) {
            requireEquality(operator, field);
            requireEntityId(expectedToken, "Entities comparison value");
            return new ListMembership(ListField.ENTITY_TYPES, expectedToken);
        }
        // Any field other than PlayerList or Entities with a non-numeric value fails here, before
        // the field name is checked, so Foo == bar reports the decimal error rather than an
        // unknown field.
        if (expectedNumber == null) {
            throw new IllegalArgumentException("Field " + field + " requires a decimal number.");
        }
        NumericSource source = numericSource(field);
        return new NumericComparison(source, operator, expectedNumber);
    }

    /**
     * Field names match exactly and case-sensitively; every unmatched name falls through to
     * count.<entity-id> handling, which rejects it if it lacks that form.
     */
    private static NumericSource numericSource(String field) {
        return switch (field) {
            case "Chunks" -> FixedNumericSource.CHUNKS;
            case "Entities", "count.entities" -> FixedNumericSource.ENTITIES;
            case "Players" -> FixedNumericSource.PLAYERS;
            case "tps.15s" -> FixedNumericSource.FIFTEEN_SECOND_TPS;
            case "tps.1m" -> FixedNumericSource.ONE_MINUTE_TPS;
            default -> entityCountSource(field);
        };
    }

    private static NumericSource entityCountSource(String field) {
        // Rejects names without the prefix and the bare "count." whose entity ID would be empty.
        if (!field.startsWith(ENTITY_COUNT_PREFIX) || field.length() == ENTITY_COUNT_PREFIX.length()) {
            throw new IllegalArgumentException("Unknown query field " + field
                    + ". Supported fields are Chunks, Entities, Players, PlayerList, tps.15s, tps.1m, "
                    + "count.entities, and count.<entity-id>.");
        }
        String entityId = field.substring(ENTITY_COUNT_PREFIX.length());
        requireEntityId(entityId, "Entity count field");
        return new EntityCountSource(entityId);
    }

    private static void requireEquality(ComparisonOperator operator, String field) {
        if (operator != ComparisonOperator.EQUALS) {
            throw new IllegalArgumentException("List field " + field + " supports only == membership checks.");
        }
    }

    /**
     * Needs exactly one colon, neither first nor last; the namespace may hold a-z, 0-9, _, - and
     * ., and the path may also hold /. minecraft:pig passes; :pig, minecraft:, a:b:c and
     * Minecraft:pig fail.
     */
    private static void requireEntityId(String entityId, String label) {
        int separator = entityId.indexOf(':');
        if (separator <= 0 || separator == entityId.length() - 1 || entityId.indexOf(':', separator + 1) >= 0) {
            throw new IllegalArgumentException(label + " must be a namespaced entity ID such as minecraft:pig.");
        }
        if (!hasOnlyResourceCharacters(entityId, 0, separator, false)
                || !hasOnlyResourceCharacters(entityId, separator + 1, entityId.length(), true)) {
            throw new IllegalArgumentException(label + " contains invalid resource-key characters.");
        }
    }

    /**
     * Scans the half-open range [start, end); an empty range would return true, but
     * requireEntityId has already made both sides non-empty.
     */
    private static boolean hasOnlyResourceCharacters(
            String value,
            int start,
            int end,
            boolean allowSlash
    ) {
        for (int index = start; index < end; index++) {
            char character = value.charAt(index);
            boolean valid = character >= 'a' && character <= 'z'
                    || character >= '0' && character <= '9'
                    || character == '_'
                    || character == '-'
                    || character == '.'
                    || allowSlash && character == '/';
            if (!valid) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the shape first so BigDecimal only ever sees an optional sign, digits and at most one
     * point with at least one digit. 1.5, -.5 and 5. are accepted; 1e3, +, 1.2.3 and NaN return
     * null. The catch is only a fallback for strings that pass the scan.
     */
    private static BigDecimal parseDecimalOrNull(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        int index = value.charAt(0) == '-' || value.charAt(0) == '+' ? 1 : 0;
        boolean digitSeen = false;
        boolean decimalPointSeen = false;
        while (index < value.length()) {
            char character = value.charAt(index);
            if (character >= '0' && character <= '9') {
                digitSeen = true;
            } else if (character == '.' && !decimalPointSeen) {
                decimalPointSeen = true;
            } else {
                return null;
            }
            index++;
        }
        if (!digitSeen) {
            return null;
        }
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Query tree node; the requirement methods default to false so only nodes that read entity or
     * player data override them.
     */
    sealed interface Expression
            permits AndExpression, OrExpression, NotExpression, NumericComparison, ListMembership {
        boolean matches(QueryContext context);

        default boolean requiresEntityCounts() {
            return false;
        }

        default boolean requiresPlayerList() {
            return false;
        }
    }

    /**
     * Matching short-circuits, so the right side, and any lazy data it would build, is skipped
     * when the left side is false; the requirement methods still combine both sides because either
     * may run.
     */
    private record AndExpression(Expression left, Expression right) implements Expression {
        private AndExpression {
            Objects.requireNonNull(left, "left");
            Objects.requireNonNull(right, "right");
        }

        @Override
        public boolean matches(QueryContext context) {
            return left.matches(context) && right.matches(context);
        }

        @Override
        public boolean requiresEntityCounts() {
            return left.requiresEntityCounts() || right.requiresEntityCounts();
        }

        @Override
        public boolean requiresPlayerList() {
            return left.requiresPlayerList() || right.requiresPlayerList();
        }
    }

    private record OrExpression(Expression left, Expression right) implements Expression {
        private OrExpression {
            Objects.requireNonNull(left, "left");
            Objects.requireNonNull(right, "right");
        }

        @Override
        public boolean matches(QueryContext context) {
            return left.matches(context) || right.matches(context);
        }

        @Override
        public boolean requiresEntityCounts() {
            return left.requiresEntityCounts() || right.requiresEntityCounts();
        }

        @Override
        public boolean requiresPlayerList() {
            return left.requiresPlayerList() || right.requiresPlayerList();
        }
    }

    /**
     * Negation reads the same data as its operand, so its requirements pass through unchanged.
     */
    private record NotExpression(Expression expression) implements Expression {
        private NotExpression {
            Objects.requireNonNull(expression, "expression");
        }

        @Override
        public boolean matches(QueryContext context) {
            return !expression.matches(context);
        }

        @Override
        public boolean requiresEntityCounts() {
            return expression.requiresEntityCounts();
        }

        @Override
        public boolean requiresPlayerList() {
            return expression.requiresPlayerList();
        }
    }

    private record NumericComparison(
            NumericSource source,
            ComparisonOperator operator,
            BigDecimal expected
    ) implements Expression {
        private NumericComparison {
            Objects.requireNonNull(source, "source");
            Objects.requireNonNull(operator, "operator");
            Objects.requireNonNull(expected, "expected");
        }

        /**
         * A null reading, such as missing TPS, makes the leaf false for every operator, which a
         * surrounding not then turns into true.
         */
        @Override
        public boolean matches(QueryContext context) {
            BigDecimal actual = source.read(context);
            // compareTo ignores scale, so an actual 20 equals an expected 20.00 under ==.
            return actual != null && operator.matches(actual.compareTo(expected));
        }

        @Override
        public boolean requiresEntityCounts() {
            return source.requiresEntityCounts();
        }
    }

    /**
     * Membership leaf; the expected value is compared as typed, case included.
     */
    private record ListMembership(ListField field, String expected) implements Expression {
        private ListMembership {
            Objects.requireNonNull(field, "field");
            if (expected == null || expected.isEmpty()) {
                throw new IllegalArgumentException("List comparison value must not be empty.");
            }
        }

        @Override
        public boolean matches(QueryContext context) {
            return switch (field) {
                case PLAYER_LIST -> context.hasPlayer(expected);
                case ENTITY_TYPES -> context.hasEntityType(expected);
            };
        }

        @Override
        public boolean requiresEntityCounts() {
            return field == ListField.ENTITY_TYPES;
        }

        @Override
        public boolean requiresPlayerList() {
            return field == ListField.PLAYER_LIST;
        }
    }

    private enum ListField {
        PLAYER_LIST,
        ENTITY_TYPES
    }

    private interface NumericSource {
        BigDecimal read(QueryContext context);

        default boolean requiresEntityCounts() {
            return false;
        }
    }

    /**
     * Numeric readings taken straight from the entry's stats and timings; the two TPS sources may
     * yield null.
     */
    private enum FixedNumericSource implements NumericSource {
        CHUNKS {
            @Override
            public BigDecimal read(QueryContext context) {
                return BigDecimal.valueOf(context.entry.stats().chunks());
            }
        },
        ENTITIES {
            @Override
            public BigDecimal read(QueryContext context) {
                return BigDecimal.valueOf(context.entry.stats().entities());
            }
        },
        PLAYERS {
            @Override
            public BigDecimal read(QueryContext context) {
                return BigDecimal.valueOf(context.entry.stats().players());
            }
        },
        FIFTEEN_SECOND_TPS {
            @Override
            public BigDecimal read(QueryContext context) {
                // The comparison sees the value after RegionTpsNumberFormat rounding, not the raw
                // TPS.
                return RegionTpsNumberFormat.roundedTpsOrNull(context.entry.timings().fifteenSeconds().tps());
            }
        },
        ONE_MINUTE_TPS {
            @Override
            public BigDecimal read(QueryContext context) {
                return RegionTpsNumberFormat.roundedTpsOrNull(context.entry.timings().oneMinute().tps());
            }
        }
    }

    private record EntityCountSource(String entityId) implements NumericSource {
        private EntityCountSource {
            Objects.requireNonNull(entityId, "entityId");
        }

        @Override
        public BigDecimal read(QueryContext context) {
            // A type missing from the entry counts as 0, so count.minecraft:pig == 0 matches
            // regions with no pigs.
            return BigDecimal.valueOf(context.entityCount(entityId));
        }

        @Override
        public boolean requiresEntityCounts() {
            return true;
        }
    }

    /**
     * Each operator reads the sign of actual.compareTo(expected): for actual 18 and expected 20
     * the sign is negative, so < and <= match and the rest do not.
     */
    private enum ComparisonOperator {
        EQUALS("==") {
            @Override
            boolean matches(int comparison) {
                return comparison == 0;
            }
        },
        GREATER_THAN(">") {
            @Override
            boolean matches(int comparison) {
                return comparison > 0;
            }
        },
        LESS_THAN("<") {
            @Override
            boolean matches(int comparison) {
                return comparison < 0;
            }
        },
        GREATER_THAN_OR_EQUAL(">=") {
            @Override
            boolean matches(int comparison) {
                return comparison >= 0;
            }
        },
        LESS_THAN_OR_EQUAL("<=") {
            @Override
            boolean matches(int comparison) {
                return comparison <= 0;
            }
        };

        private final String token;

        ComparisonOperator(String token) {
            this.token = token;
        }

        abstract boolean matches(int comparison);

        /**
         * Whole-string matching over every constant, so >= is never mistaken for >; anything else,
         * including =, throws.
         */
        static ComparisonOperator fromToken(String token) {
            for (ComparisonOperator value : values()) {
                if (value.token.equals(token)) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Unsupported comparison operator " + token + ".");
        }
    }

    /**
     * Per-entry evaluation state created by matches and shared by every leaf of one evaluation, so
     * each lookup structure is built at most once per entry.
     */
    private static final class QueryContext {
        private final RegionSnapshot.RegionEntry entry;
        private Map<String, Integer> entityCounts;
        private Set<String> playerNames;

        private QueryContext(RegionSnapshot.RegionEntry entry) {
            this.entry = Objects.requireNonNull(entry, "entry");
        }

        private boolean hasPlayer(String playerName) {
            return playerNames().contains(playerName);
        }

        private boolean hasEntityType(String entityId) {
            return entityCounts().containsKey(entityId);
        }

        private int entityCount(String entityId) {
            return entityCounts().getOrDefault(entityId, 0);
        }

        /**
         * Built on first use with capacity at least 16 or twice the list size; if the list repeats
         * an entity ID, the later count overwrites the earlier one.
         */
        private Map<String, Integer> entityCounts() {
            if (entityCounts == null) {
                Map<String, Integer> counts = new HashMap<>(Math.max(16, entry.entityCounts().size() * 2));
                for (RegionSnapshot.EntityCount entityCount : entry.entityCounts()) {
                    counts.put(entityCount.entityId(), entityCount.count());
                }
                entityCounts = counts;
            }
            return entityCounts;
        }

        /**
         * Same lazy pattern as entityCounts: the player list is copied into a hash set once so
         * repeated membership tests avoid scanning the list.
         */
        private Set<String> playerNames() {
            if (playerNames == null) {
                Set<String> names = new HashSet<>(Math.max(16, entry.players().size() * 2));
                names.addAll(entry.players());
                playerNames = names;
            }
            return playerNames;
        }
    }
}

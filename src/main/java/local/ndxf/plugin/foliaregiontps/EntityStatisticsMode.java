package local.ndxf.plugin.foliaregiontps;

/** Controls which entity breakdowns a snapshot contains. */
enum EntityStatisticsMode {

    /**
     * Entity counts are not collected.
     */
    NONE(0),
    /**
     * At most ten entity identifiers in each region.
     */
    TOP_10(10),
    /**
     * Every populated entity identifier.
     */
    ALL(Integer.MAX_VALUE);

    /**
     * Upper bound on entity IDs kept per region; zero for NONE.
     */
    private final int limit;

    EntityStatisticsMode(int limit) {
        this.limit = limit;
    }

    /**
     * Returns whether a snapshot must include entity counts.
     */
    boolean includesEntityCounts() {
        return this != NONE;
    }

    /**
     * Returns the maximum number of entity types retained for each region.
     */
    int limit() {
        return limit;
    }

    /**
     * Resolves the public command switch, or returns {@code null} for an invalid value.
     */
    static EntityStatisticsMode fromArgument(String argument) {
        // Only "detail" and "extensive" are accepted, in any case; NONE has no argument and is
        // never returned.
        if (argument == null) {
            return null;
        }
        if (argument.equalsIgnoreCase("detail")) {
            return TOP_10;
        }
        if (argument.equalsIgnoreCase("extensive")) {
            return ALL;
        }
        return null;
    }
}

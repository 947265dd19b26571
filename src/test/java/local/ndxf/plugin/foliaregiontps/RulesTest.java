/*
 * Unit tests of the parsers, the query evaluator, the match filter and completion, plus two
 * server-level checks on saving and on unstable region ownership. Parser input is split on single
 * spaces the way command arguments arrive, so a quoted expression containing a space reaches the
 * parser as several tokens. Each parse result is cast to its Failure or Success type, so a result
 * of the wrong kind makes the test fail with a ClassCastException.
 */
package local.ndxf.plugin.foliaregiontps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.craftbukkit.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest {
    /**
     * Every refusal from the direct-output parser ends with this usage text.
     */
    static final String USAGE = " Usage: /regiontps [detail|extensive] [| display <text|json|tellraw>] "
            + "or /regiontps [detail|extensive] | match [-i] [-v] [-o] \"POSIX ERE\" [| display <text|tellraw>]";

    @TempDir
    Path directory;

    @Test
    void parsersRefuseMalformedLinesWithTheirMessages() {
        Function<String, String> direct = line -> ((RegionTpsDirectOutputParseResult.Failure)
                RegionTpsDirectOutputParser.parse(line.split(" "))).message();
        assertEquals("Expected a direct-output mode or pipeline." + USAGE, direct.apply("detail fast"));
        // A match after display is refused because display has to be the last stage.
        assertEquals("The display pipeline must be the final stage." + USAGE, direct.apply("| display text | match 'x'"));
        // JSON display cannot be combined with match, since filtering lines would break the JSON.
        assertEquals("JSON display cannot be combined with match because filtered output would not be valid JSON." + USAGE,
                direct.apply("| match 'x' | display json"));
        assertEquals("The POSIX ERE must be enclosed in single or double quotes." + USAGE, direct.apply("| match x"));
        assertEquals("Unknown match option. Supported options are -i, -v, and -o." + USAGE, direct.apply("| match -x 'y'"));
        // "\"a b" splits into "\"a" and "b", and the closing quote never arrives.
        assertEquals("Unclosed quoted POSIX ERE." + USAGE, direct.apply("| match \"a b"));

        Function<String, String> section = line -> ((RegionTpsSectionCommandParseResult.Failure)
                RegionTpsSectionCommandParser.parse(line.split(" "))).message();
        String sectionUsage = " Usage: | section <field,...> [head N]";
        assertEquals("Unknown section field 'Tps'. Supported fields: Center, Chunk, 15s, 1m, Chunks, Entities, Players, "
                + "PlayerList, EntityCounts." + sectionUsage, section.apply("| section Chunks,Tps"));
        // "Chunks,chunks" counts as a repeat, so field names are compared without regard to case.
        assertEquals("Section field 'Chunks' is repeated." + sectionUsage, section.apply("| section Chunks,chunks"));
        // head limits entity counts, so it needs the EntityCounts field as well as a detail mode.
        assertEquals("Section head requires the EntityCounts field." + sectionUsage, section.apply("detail | section Chunks head 2"));
        assertEquals("Section head must be a non-negative integer." + sectionUsage, section.apply("detail | section EntityCounts head -1"));
        assertTrue(section.apply("| section EntityCounts").startsWith("Section field EntityCounts requires detail or extensive mode."));
        assertTrue(section.apply("#1 | display text | section Chunks").startsWith("Section prefix must not contain another pipeline stage."));

        String regionUsage = " Usage: /regiontps #ID [detail|extensive] [| display <text|json|tellraw>]";
        // 9223372036854775808 is one more than Long.MAX_VALUE, so it is refused as out of range
        // rather than as malformed.
        for (String[] refusal : new String[][] {
                {"#-1", "Region selector must be # followed by a non-negative integer ID."},
                {"#9223372036854775808", "Region ID is outside the supported integer range."},
                {"#1 fast", "Region detail mode must be detail or extensive."},
                {"#1 | display", "Expected | display followed by text, json, or tellraw."},
                {"#1 | display xml", "Display mode must be text, json, or tellraw."}}) {
            try {
                RegionTpsRegionRequest.parse(refusal[0].split(" "));
                // AssertionError is not an IllegalArgumentException, so the catch below does not
                // swallow it.
                throw new AssertionError("accepted " + refusal[0]);
            } catch (IllegalArgumentException exception) {
                assertEquals(refusal[1] + regionUsage, exception.getMessage());
            }
        }

        Function<String, String> query = line -> ((RegionTpsQueryParseResult.Failure)
                RegionTpsQueryParser.parse(line.split(" "))).message();
        String queryUsage = " Usage: /regiontps query \"<value> <operator> <compared-value> [and|or ...]\"";
        assertEquals("Query condition must be enclosed in single or double quotes." + queryUsage, query.apply("Chunks > 1"));
        assertEquals("Unclosed quoted query condition." + queryUsage, query.apply("\"Chunks > 1"));
        assertEquals("Unexpected content after the quoted query condition." + queryUsage, query.apply("'Chunks > 1' x"));
        assertEquals("Expected and, or, or the end of the condition before Players." + queryUsage, query.apply("'Chunks > 1 Players'"));
        assertEquals("List field PlayerList supports only == membership checks." + queryUsage, query.apply("'PlayerList > Alex'"));
        assertEquals("Entities comparison value must be a namespaced entity ID such as minecraft:pig." + queryUsage,
                query.apply("'Entities == pig'"));
        assertTrue(query.apply("'Speed > 1'").startsWith("Unknown query field Speed."));
        // Thirty-three nested nots exceed the parser's nesting limit.
        assertEquals("Query has too many nested not operators." + queryUsage, query.apply("'" + "not ".repeat(33) + "Chunks > 1'"));
    }

    /**
     * The region has 0 players, 2 chunks, 5 entities and one pig species count of 3. Its 15-second
     * tps is NaN, and its one-minute tps is 19.0.
     */
    @Test
    void queriesBindNotThenAndThenOrAndReadMissingValues() {
        RegionSnapshot.TickWindow window = new RegionSnapshot.TickWindow(0.5, 19.0, 30.0);
        RegionSnapshot.TickWindow missing = new RegionSnapshot.TickWindow(0.5, Double.NaN, 30.0);
        RegionSnapshot.RegionEntry region = new RegionSnapshot.RegionEntry(
                1, "minecraft:overworld", new RegionSnapshot.Center(0, 0, 7, 80, 7),
                new RegionSnapshot.RegionTimings(window, missing, window, window, window),
                new RegionSnapshot.RegionStats(2, 5, 0), List.of("Alex"),
                List.of(new RegionSnapshot.EntityCount("minecraft:pig", 3)));
        Function<String, Boolean> matches = condition -> ((RegionTpsQueryParseResult.Success)
                RegionTpsQueryParser.parse(new String[] {"'" + condition + "'"})).query().matches(region);
        // With or binding loosest, this is true or (false and false), which is true; reading left
        // to right would give false.
        assertTrue(matches.apply("Players == 0 or Chunks == 9 and Entities > 100"));
        // This is (false and false) or false, which is false.
        assertFalse(matches.apply("Players == 1 and Chunks == 9 or Entities > 100"));
        assertFalse(matches.apply("not Players == 0 and Chunks == 9"));
        // A species that is absent counts as 0, and count.entities reads the total of 5.
        assertTrue(matches.apply("count.minecraft:pig == 3 and count.minecraft:cow == 0 and count.entities == 5"));
        // PlayerList membership is case-sensitive: Alex matches and alex does not.
        assertTrue(matches.apply("Entities == minecraft:pig and PlayerList == Alex and not PlayerList == alex"));
        // The NaN 15-second tps fails every comparison, even one that covers all finite values.
        assertFalse(matches.apply("tps.15s < 30 or tps.15s >= 0"));
        // Because "tps.15s < 30" is false for NaN, its negation is true, and 19.0 equals 19.00.
        assertTrue(matches.apply("not tps.15s < 30 and tps.1m == 19.00"));
        // A query reading a count field needs ALL statistics, so the snapshot must hold every
        // species.
        assertEquals(EntityStatisticsMode.ALL, ((RegionTpsQueryParseResult.Success)
                RegionTpsQueryParser.parse(new String[] {"'count.minecraft:pig > 1'"})).query().requiredEntityStatisticsMode());
    }

    @Test
    void matchHonoursIgnoreCaseInversionAndOnlyMatchingUpToTheCap() {
        List<Component> records = List.of(Component.text("Alpha one 12"), Component.text("beta two"), Component.text("Gamma 345"));
        // With ignore-case, ^ALPHA matches "Alpha one 12"; without it, nothing matches and the
        // notice line is returned.
        assertEquals(List.of("Alpha one 12"), filter("^ALPHA", true, false, false, records));
        assertEquals(List.of("NO MATCHING OUTPUT FOUND"), filter("^ALPHA", false, false, false, records));
        // The POSIX class [[:digit:]] is supported, and with inversion only the line without
        // digits is kept.
        assertEquals(List.of("beta two"), filter("[[:digit:]]", false, true, false, records));
        assertEquals(List.of("12", "345"), filter("[0-9]+", false, false, true, records));
        // The result is "ab" rather than "a", so alternation takes the longest leftmost match as
        // POSIX ERE does.
        assertEquals(List.of("ab"), filter("a|ab", false, false, true, List.of(Component.text("ab"))));
        List<String> capped = filter("x", false, false, true, List.of(Component.text("x".repeat(200))));
        // 200 single-character matches are capped at 128 lines, plus one notice line: 129 in
        // total.
        assertEquals(129, capped.size());
        assertEquals("Match output was truncated to protect server performance.", capped.getLast());
    }

    @Test
    void saveRefusesBadNamesBeforeAnyCollection() throws Exception {
        // Each bad name must be refused before any snapshot is collected, so the export folder is
        // never created.
        Main main = Main.start(JobsTest.WORLD, directory);
        try {
            for (String[] refusal : new String[][] {
                    {"", "Filename can not be empty"},
                    {"a..json", "Filename can not contain '..'"},
                    {"a<b.json", "Filename can not contain Illegal char"},
                    {"dir/a.json", "Filename can not contain Illegal char"}}) {
                JobsTest.Recorder sender = new JobsTest.ConsoleRecorder();
                main.plugin().getCommand("regiontps").execute(sender, "regiontps", new String[] {"save", refusal[0]});
                assertEquals(List.of(refusal[1]), sender.lines);
            }
            main.server().getSchedulerThreads().awaitIdle();
            // The scheduler must be idle first, so a late collection would still show up as a
            // created folder.
            assertFalse(Files.exists(directory.resolve("plugins/FoliaRegionTpsExport")));
        } finally {
            main.stop();
        }
    }

    @Test
    void regionOwnershipThatStaysUnstableFailsAQueryButNotTheList() throws Exception {
        // Adds an operator at block 900,900, chunk 56,56, which lies in none of the declared
        // regions' chunks.
        String world = JobsTest.WORLD.replace("  - {name: Noor,", "  - {name: Drifter, x: 900, y: 64, z: 900, op: true}\n      - {name: Noor,");
        Main main = Main.start(world, directory);
        try {
            // A query that reads PlayerList fails and asks for a retry when ownership keeps
            // changing.
            assertEquals("Failed to collect Folia region information: Region ownership changed while collecting the query "
                    + "snapshot; retry the query.\n", main.handle("/regiontps query 'PlayerList == Alex'"));
            // A query that does not read player lists still succeeds.
            assertEquals("#1 minecraft:overworld 7,80,7 19.5 19.9 1 5\n", main.handle("/regiontps query 'Chunks == 2'"));
            // The plain list still works and counts all three players.
            assertTrue(main.handle("/regiontps").contains("| Players: 3\n[1] #2 minecraft:overworld"));
        } finally {
            main.stop();
        }
    }

    @Test
    void tabCompletesTheStagesAfterMatchDisplayAndSection() {
        // Splitting with -1 keeps the trailing empty token, so completion is for the next, empty
        // word.
        Function<String, List<String>> complete = line -> RegionTpsCommandCompletions.complete(line.split(" ", -1));
        assertEquals(List.of("-i", "-v", "-o"), complete.apply("| match "));
        // After a complete quoted expression, only the pipe is offered.
        assertEquals(List.of("|"), complete.apply("detail | match -i 'x' "));
        assertEquals(List.of("display"), complete.apply("| match 'x' | "));
        // JSON is not offered after match, matching the parser's refusal to combine them.
        assertEquals(List.of("text", "tellraw"), complete.apply("| match 'x' | display "));
        assertEquals(List.of("text", "json", "tellraw"), complete.apply("| display "));
        assertEquals(List.of(), complete.apply("| display json "));
        // "ch" completes case-insensitively to Chunk and Chunks, and the fields already typed are
        // kept as the prefix.
        assertEquals(List.of("Center,Chunk", "Center,Chunks"), complete.apply("extensive | section Center,ch"));
        assertEquals(List.of("head"), complete.apply("#1 detail | section EntityCounts "));
        // head is not offered without EntityCounts and a detail mode.
        assertEquals(List.of(), complete.apply("| section Chunks "));
    }

    /**
     * Compiles the expression with the three options, filters the records and returns their plain
     * text.
     */
    private static List<String> filter(String expression, boolean ignoreCase, boolean invert, boolean only, List<Component> records) {
        return RegionTpsOutputMatcher.compile(expression, new RegionTpsMatchOptions(ignoreCase, invert, only)).apply(records).stream()
                .map(PlainTextComponentSerializer.plainText()::serialize)
                .toList();
    }
}

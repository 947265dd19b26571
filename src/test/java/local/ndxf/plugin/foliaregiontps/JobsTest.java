/*
 * End-to-end tests of the regiontps command against a server that Main.start builds from a YAML
 * world description in a temporary folder. Each test gets a fresh server in start and stops it in
 * stop, and main is the only state the tests share. Most tests send a text line through run: a
 * plain slash line goes to the console, "as NAME" to a player, "rcon" to RCON and "tab" asks for
 * completions. Others call the command directly with recording senders, then wait for the
 * scheduler threads to go idle before reading the replies, because replies can arrive later on
 * other threads.
 */
package local.ndxf.plugin.foliaregiontps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.craftbukkit.Main;
import org.bukkit.plugin.java.PluginLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job, typed at the stand-in server's console or sent through the registered command. */
class JobsTest {
    /** Region 2 holds Noor and mobs of eleven types: mob1 once, mob2 twice, and so on. */
    static final String WORLD = """
            worlds:
              minecraft:overworld:
                regions:
                  - {id: 1, chunks: [[0, 0], [0, 1]], windows: {15s: {tps: 19.5, mspt: 30.0, utilisation: 0.4}, 1m: {tps: 19.9, mspt: 20.0, utilisation: 0.3}}}
                  - {id: 2, chunks: [[8, 8]], windows: {15s: {tps: 12.0, mspt: 80.0, utilisation: 0.9}, 1m: {tps: 17.0, mspt: 45.0, utilisation: 0.6}}}
                players:
                  - {name: Alex, x: 5, y: 64, z: 5, op: true}
                  - {name: Noor, x: 130, y: 64, z: 130, op: false}
                entities:
                  - {type: minecraft:pig, x: 2, y: 64, z: 2, count: 3}
                  - {type: minecraft:cow, x: 2, y: 64, z: 20}
            """ + IntStream.rangeClosed(1, 11)
            .mapToObj(n -> "      - {type: minecraft:mob" + n + ", x: 140, y: 64, z: 140, count: " + n + "}\n")
            .collect(Collectors.joining()) + """
              minecraft:the_nether:
                regions:
                  - {id: 1, chunks: [[0, 0]]}
            """;
    /**
     * Columns are ID, world, centre, 15s tps, 1m tps, players and entities, sorted by utilisation
     * with the highest first. Region 2 (0.9) comes first. It has 67 entities: 1+2+…+11 = 66 mobs
     * plus Noor. The nether region has no windows, so it shows 20.0 tps with nothing in it.
     */
    static final String TERSE = """
            #2 minecraft:overworld 135,80,135 12.0 17.0 1 67
            #1 minecraft:overworld 7,80,7 19.5 19.9 1 5
            #1 minecraft:the_nether 7,80,7 20.0 20.0 0 0
            """;

    /**
     * JUnit gives each test a new folder, so exports and server data never carry over between
     * tests.
     */
    @TempDir
    Path directory;
    Main main;

    @BeforeEach
    void start() throws Exception {
        // The whole server and plugin are started before every test, which makes each test
        // independent of the others' command history.
        main = Main.start(WORLD, directory);
    }

    @AfterEach
    void stop() {
        main.stop();
    }

    /**
     * Returns the text the handled line produced; for commands, the reply is whatever the sender
     * received.
     */
    String run(String line) throws InterruptedException {
        return main.handle(line);
    }

    @Test
    void startRegistersTheCommandAndStopFailsPendingRequests() throws Exception {
        // A completion for the partial subcommand shows that enabling the plugin registered the
        // command.
        assertEquals("[terse]\n", run("tab /regiontps ter"));
        assertEquals(TERSE, run("/regiontps terse"));

        // With the global region thread held, the RCON request cannot finish collecting, so it is
        // still pending when the plugin is disabled.
        CountDownLatch release = blockGlobalRegion();
        Main.RconSender rcon = new Main.RconSender();
        execute(rcon, "terse");
        PluginLoader.disable(main.plugin());
        // Disabling the plugin must answer the pending request with a failure rather than leave it
        // unanswered.
        assertEquals("Failed to collect Folia region information: Plugin is shutting down.\n", rcon.getListener().response());
        // The latch is released only after the check, so the blocked task ends and stop can shut
        // the server down.
        release.countDown();
        assertFalse(main.plugin().isEnabled());
    }

    @Test
    void listShowsEveryRegionByUtilisation() throws Exception {
        // A plain list orders all three regions by utilisation: 90.0%, then 40.0%, then 0.0%, with
        // the nether region last.
        List<String> lines = run("/regiontps").lines().toList();
        assertEquals("==========BEGIN REGIONTPS==========", lines.get(0));
        assertTrue(lines.get(1).matches("Time: \\S+Z \\| Regions: 3 \\| Players: 2"), lines.get(1));
        assertEquals(List.of(
                "[1] #2 minecraft:overworld Center=135,80,135 Chunk=8,8 15s=90.0% 80.00mspt 12.00tps 1m=60.0% 45.00mspt 17.00tps Chunks=1 Entities=67 Players=1 PlayerList=Noor",
                "[2] #1 minecraft:overworld Center=7,80,7 Chunk=0,0 15s=40.0% 30.00mspt 19.50tps 1m=30.0% 20.00mspt 19.90tps Chunks=2 Entities=5 Players=1 PlayerList=Alex",
                "[3] #1 minecraft:the_nether Center=7,80,7 Chunk=0,0 15s=0.0% 0.00mspt 20.00tps 1m=0.0% 0.00mspt 20.00tps Chunks=1 Entities=0 Players=0 PlayerList=-",
                "Info: use /regiontps save <NAME.json> to export.",
                "===========END REGIONTPS==========="), lines.subList(2, lines.size()));
        // A player gets JSON text components instead of plain text; the test expects the 90.0%
        // utilisation in red and the 17.00 tps in yellow.
        String player = run("as Alex /regiontps");
        assertTrue(player.contains("{\"color\":\"red\",\"text\":\"90.0%\"}"), player);
        assertTrue(player.contains("{\"color\":\"yellow\",\"text\":\"17.00tps\"}"), player);

        // A world with no regions still prints the header line and then the empty notice.
        Main empty = Main.start("worlds: {minecraft:overworld: {}}", directory);
        try {
            assertTrue(empty.handle("/regiontps").endsWith("Players: 0\nNO ACTIVE FOLIA REGION!\n"));
        } finally {
            empty.stop();
        }
    }

    @Test
    void detailListsTheTopTenEntityCountsAndExtensiveAll() throws Exception {
        // In detail mode, region 2 has twelve entity types (mob1 to mob11 and the player), so the
        // top ten stop at mob2 and leave out mob1 and the player.
        String detail = run("/regiontps detail").lines().filter(line -> line.startsWith("[1]")).findFirst().orElseThrow();
        assertTrue(detail.endsWith(" EntityCounts=minecraft:mob11 11, minecraft:mob10 10, minecraft:mob9 9, minecraft:mob8 8, "
                + "minecraft:mob7 7, minecraft:mob6 6, minecraft:mob5 5, minecraft:mob4 4, minecraft:mob3 3, minecraft:mob2 2"), detail);
        String extensive = run("/regiontps extensive");
        // In extensive mode, every count is listed, and the ties at 1 here appear in name order
        // after the higher counts.
        assertTrue(extensive.contains("minecraft:mob2 2, minecraft:mob1 1, minecraft:player 1\n"), extensive);
        assertTrue(extensive.contains("PlayerList=Alex EntityCounts=minecraft:pig 3, minecraft:cow 1, minecraft:player 1\n"), extensive);
        assertTrue(extensive.contains("Info: use /regiontps save <NAME.json> detail|extensive to export."));
    }

    @Test
    void terseGivesOneLineARegion() throws Exception {
        assertEquals(TERSE, run("/regiontps terse"));
    }

    @Test
    void queryGivesTheMatchingRegions() throws Exception {
        // For region 2, mob3 is 3 and tps.1m is 17, so "not 17 > 18" is true and the and-clause
        // matches. Region 1 has no mob3, and no region lists Nobody, so only region 2 is printed.
        assertEquals("#2 minecraft:overworld 135,80,135 12.0 17.0 1 67\n",
                run("/regiontps query \"count.minecraft:mob3 >= 3 and not tps.1m > 18 or PlayerList == Nobody\""));
        assertEquals("NO REGION MATCH QUERY CONDITION FOUND\n", run("/regiontps query 'Chunks > 5'"));
        // A single = is not a comparison operator; only the forms the usage names are accepted.
        assertEquals("Unsupported comparison operator =. Usage: /regiontps query \"<value> <operator> <compared-value> [and|or ...]\"\n",
                run("/regiontps query \"Chunks = 1\""));
    }

    @Test
    void regionIdShowsOneRegion() throws Exception {
        String region = run("/regiontps #2");
        assertTrue(region.contains("| Regions: 1 | Players: 1\n[1] #2 minecraft:overworld Center=135,80,135"), region);
        // A missing ID gets its own message instead of an empty list.
        assertEquals("No active region with ID #9.\n", run("/regiontps #9"));
        // ID 1 exists in two worlds, so the selector is refused instead of picking one.
        assertEquals("Region ID #1 is active in multiple worlds: minecraft:overworld, minecraft:the_nether.\n", run("/regiontps #1 detail"));
        JsonObject json = JsonParser.parseString(run("/regiontps #2 extensive | display json")).getAsJsonObject();
        // Extensive JSON for region 2 keeps all 12 entity types: 11 mobs plus Noor.
        assertEquals(12, json.getAsJsonArray("regions").get(0).getAsJsonObject().getAsJsonArray("entityCounts").size());
    }

    @Test
    void sectionShowsTheChosenFields() throws Exception {
        // head 2 cuts EntityCounts to its first two entries, and a region with no counts shows a
        // dash; the ID and world always lead the line.
        assertEquals("""
                #2 minecraft:overworld Chunks=1 EntityCounts=minecraft:mob11 11, minecraft:mob10 10
                #1 minecraft:overworld Chunks=2 EntityCounts=minecraft:pig 3, minecraft:cow 1
                #1 minecraft:the_nether Chunks=1 EntityCounts=-
                """, run("/regiontps detail | section Chunks,EntityCounts head 2"));
        // Without a detail mode, a section of 15s and PlayerList still works because neither field
        // needs entity counts.
        assertEquals("#2 minecraft:overworld 15s=90.0% 80.00mspt 12.00tps PlayerList=Noor\n", run("/regiontps #2 | section 15s,PlayerList"));
        assertEquals("Region detail mode must be detail or extensive. Usage: /regiontps [detail|extensive] | section <field,...> [head N] "
                + "or /regiontps #ID [detail|extensive] | section <field,...> [head N]\n", run("/regiontps #2 foo | section Chunks"));
    }

    /**
     * match keeps only the output lines that the quoted expression matches; with -i, case is
     * ignored.
     */
    @Test
    void matchFiltersTheOutput() throws Exception {
        assertEquals("[2] #1 minecraft:overworld Center=7,80,7 Chunk=0,0 15s=40.0% 30.00mspt 19.50tps 1m=30.0% 20.00mspt 19.90tps "
                + "Chunks=2 Entities=5 Players=1 PlayerList=Alex\n", run("/regiontps | match \"PlayerList=Alex\""));
        String tellraw = run("as Alex /regiontps | match -i 'playerlist=noor' | display tellraw");
        // The filtered tellraw output is one component line, and hovering over the player list
        // shows the name.
        assertEquals(1, tellraw.lines().count());
        assertTrue(tellraw.contains("\"hover_event\":{\"action\":\"show_text\",\"value\":{\"color\":\"light_purple\",\"text\":\"Noor\"}}"), tellraw);
    }

    @Test
    void displayGivesJsonInPiecesToPlayersAndTellrawOnlyToPlayers() throws Exception {
        // Twelve small regions in one world make the JSON long enough that a player's copy has to
        // be sent in several pieces.
        String world = "worlds:\n  minecraft:overworld:\n    regions:\n" + IntStream.range(0, 12)
                .mapToObj(n -> "      - {id: " + n + ", chunks: [[" + n + ", 0]]}\n").collect(Collectors.joining())
                + "    players: [{name: Alex, op: true}]\n";
        String refusal = "display tellraw is available only to in-game players; use display text or json from console/RCON.\n";
        // The console and RCON are refused tellraw in the same words.
        assertEquals(refusal, run("/regiontps | display tellraw"));
        assertEquals(refusal, run("rcon /regiontps #2 | display tellraw"));
        // In a tellraw detail reply, the hover text lists the entity counts one per line.
        assertTrue(run("as Alex /regiontps #2 detail | display tellraw")
                .contains("\"value\":{\"color\":\"light_purple\",\"text\":\"minecraft:mob11 11\\nminecraft:mob10 10\\n"));
        Main large = Main.start(world, directory);
        try {
            List<String> pieces = large.handle("as Alex /regiontps | display json").lines()
                    .map(line -> PlainTextComponentSerializer.plainText().serialize(GsonComponentSerializer.gson().deserialize(line)))
                    .toList();
            // Each piece is at most 8192 characters, and the pieces only make valid JSON once they
            // are joined in order.
            assertTrue(pieces.size() > 1 && pieces.stream().allMatch(piece -> piece.length() <= 8_192));
            assertEquals(12, JsonParser.parseString(String.join("", pieces)).getAsJsonObject().get("regionCount").getAsInt());
            // The console gets the same JSON as a single message instead of pieces.
            Recorder console = new ConsoleRecorder();
            large.plugin().getCommand("regiontps").execute(console, "regiontps", new String[] {"|", "display", "json"});
            // The direct execute replies on scheduler threads, so the test waits before counting
            // lines.
            large.server().getSchedulerThreads().awaitIdle();
            assertEquals(1, console.lines.size());
        } finally {
            large.stop();
        }
    }

    @Test
    void saveWritesTheSnapshotAsJson() throws Exception {
        // Saves go under plugins/FoliaRegionTpsExport inside the server folder.
        Path file = directory.resolve("plugins/FoliaRegionTpsExport/snap.json");
        assertEquals("Saved 3 Regions to " + file + "\n", run("/regiontps save snap.json detail"));
        JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // Detail mode records TOP_10 and writes only ten entity counts for the first region.
        assertEquals("TOP_10", json.get("entityStatisticsMode").getAsString());
        assertEquals(10, json.getAsJsonArray("regions").get(0).getAsJsonObject().getAsJsonArray("entityCounts").size());
        // A name containing '..' is refused, and the assertion after it checks that nothing was
        // written one folder up.
        assertEquals("Filename can not contain '..'\n", run("/regiontps save ../snap.json"));
        assertFalse(Files.exists(directory.resolve("plugins/snap.json")));
    }

    @Test
    void helpIsTheManual() throws Exception {
        List<String> help = run("/regiontps ?").lines().toList();
        assertEquals("========== RegionTPS  Help ==========", help.getFirst());
        assertTrue(help.contains("/regiontps save <NAME.json> [detail|extensive] - Export the selected snapshot to plugins/FoliaRegionTpsExport/"));
        // "?" and "help" print the same manual.
        assertEquals(help, run("/regiontps help").lines().toList());
    }

    @Test
    void tabCompletesTheCommand() throws Exception {
        // With no argument typed, every subcommand, the # selector and the pipe are offered.
        assertEquals("[save, terse, query, #, detail, extensive, help, |]\n", run("tab /regiontps "));
        assertEquals("[detail, extensive, |]\n", run("tab /regiontps #2 "));
        // The save name suggestion is a default file name.
        assertEquals("[regiontps.json]\n", run("tab /regiontps save "));
    }

    @Test
    void withoutPermissionTheCommandIsRefusedAndNothingCompletes() throws Exception {
        // Noor is not an operator, so the command replies with a red permission error and runs
        // nothing.
        assertEquals("{\"color\":\"red\",\"text\":\"Missing permission regiontps.command.\"}\n", run("as Noor /regiontps"));
        // Without permission, completion offers nothing at all.
        assertEquals("[]\n", run("tab as Noor /regiontps "));
    }

    @Test
    void repliesReachEachSenderOnItsOwnPath() throws Exception {
        // RCON receives the same plain text as the console.
        assertEquals(TERSE, run("rcon /regiontps terse"));
        // A player receives each line as a JSON string component, so each line arrives wrapped in
        // quotes.
        assertEquals(TERSE.lines().map(line -> "\"" + line + "\"").toList(), run("as Alex /regiontps terse").lines().toList());
        // The block at 130,64,130 lies in chunk 8,8, which belongs to region 2.
        Recorder block = new BlockRecorder(new Block(new Location(main.server().getWorlds().getFirst(), 130, 64, 130)));
        Recorder other = new Recorder();
        execute(block, "terse");
        execute(other, "terse");
        main.server().getSchedulerThreads().awaitIdle();
        assertEquals(TERSE.lines().toList(), block.lines);
        // A block sender is answered on the region thread that owns its location.
        assertTrue(block.threads.stream().allMatch(thread -> thread.startsWith("Region Thread")), block.threads::toString);
        assertEquals(TERSE.lines().toList(), other.lines);
        // A sender with no location is answered on the global region thread.
        assertTrue(other.threads.stream().allMatch(thread -> thread.startsWith("Global Region Thread")), other.threads::toString);
    }

    @Test
    void atMostEightRequestsCollectAtOnce() throws Exception {
        // Holding the global region thread keeps the first requests collecting while more arrive.
        CountDownLatch release = blockGlobalRegion();
        List<Recorder> senders = IntStream.range(0, 9).mapToObj(ignored -> (Recorder) new ConsoleRecorder()).toList();
        senders.forEach(sender -> execute(sender, "terse"));
        // The ninth request is refused at once, so at most eight collections run at the same time.
        assertEquals(List.of("Failed to collect Folia region information: Too many region snapshot requests are already running; retry shortly."),
                senders.get(8).lines);
        release.countDown();
        main.server().getSchedulerThreads().awaitIdle();
        // After release, each of the first eight requests finishes with the full terse output.
        senders.subList(0, 8).forEach(sender -> assertEquals(TERSE.lines().toList(), sender.lines));
    }

    /**
     * Calls the registered command directly, bypassing run, so the given sender gets the replies
     * and the call can return before they arrive.
     */
    void execute(CommandSender sender, String... args) {
        main.plugin().getCommand("regiontps").execute(sender, "regiontps", args);
    }

    /** Holds the global region thread until the latch is released, so requests stay pending. */
    CountDownLatch blockGlobalRegion() {
        CountDownLatch release = new CountDownLatch(1);
        // The queued task occupies the global region thread until the latch opens, so later global
        // tasks wait behind it.
        main.server().getGlobalRegionScheduler().execute(main.plugin(), () -> {
            try {
                release.await();
            } catch (InterruptedException exception) {
                // Restores the interrupt flag so the scheduler thread can see the interruption.
                Thread.currentThread().interrupt();
            }
        });
        return release;
    }

    /** A sender that records the plain text it receives and the thread each line came on. */
    static class Recorder implements CommandSender {
        /**
         * Copy-on-write lists let scheduler threads add lines while the test thread reads them.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();
        final List<String> threads = new CopyOnWriteArrayList<>();

        @Override
        public boolean hasPermission(String permission) {
            // Granting every permission lets the command run for this sender without an operator
            // account.
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            // Each message is stored as plain text, with its thread name at the same index in
            // threads.
            lines.add(PlainTextComponentSerializer.plainText().serialize(message));
            threads.add(Thread.currentThread().getName());
        }
    }

    /**
     * Marks the recorder as the console, so it is handled like the console: JSON arrives as one
     * line and tellraw is refused.
     */
    static final class ConsoleRecorder extends Recorder implements ConsoleCommandSender {
    }

    /**
     * Acts as a command block; the location of its block decides which region thread sends the
     * replies.
     */
    static final class BlockRecorder extends Recorder implements BlockCommandSender {
        private final Block block;

        BlockRecorder(Block block) {
            this.block = block;
        }

        @Override
        public Block getBlock() {
            return block;
        }
    }
}

/*
 * Handles the regiontps command: after a permission check, onCommand routes the arguments in a
 * fixed order to save, help, section, terse, query, single-region or plain direct-output handling,
 * and onTabComplete hands suggestions to RegionTpsCommandCompletions. Each output path builds a
 * CommandReplyTarget for the sender, asks RegionSnapshotService for a snapshot future and renders
 * the result in a callback, so replies arrive after onCommand has returned. Collection and
 * rendering failures become red messages built with messageFor. Saving validates the file name,
 * confines the path to the plugin data folder and writes JSON from an async scheduler task.
 */
package local.ndxf.plugin.foliaregiontps;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class RegionTpsCommand implements CommandExecutor, TabCompleter {
    /**
     * Characters rejected anywhere in a save file name; both path separators and the colon are in
     * the set, so a name cannot reach into a subdirectory or form a drive-style absolute path.
     */
    private static final String INVALID_FILE_CHARACTERS = "<>:\"/\\|?*";

    private final JavaPlugin plugin;
    private final RegionSnapshotService snapshotService;

    public RegionTpsCommand(JavaPlugin plugin, RegionSnapshotService snapshotService) {
        this.plugin = plugin;
        this.snapshotService = snapshotService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The same check gates tab completion, so a sender without permission gets neither output
        // nor suggestions.
        if (!RegionTpsPermissionPolicy.canUse(sender)) {
            sender.sendMessage(Component.text("Missing permission regiontps.command.", NamedTextColor.RED));
            return true;
        }

        // save is tested first, so its file name is never read by the section, query or selector
        // handling; for example "save | x" reaches handleSaveCommand, not the pipeline parsers.
        if (args.length > 0 && args[0].equalsIgnoreCase("save")) {
            return handleSaveCommand(sender, label, args);
        }

        // Help is recognised only as the sole argument; "help detail" falls through to the parsers
        // below.
        if (args.length == 1 && isHelpArgument(args[0])) {
            sendHelp(sender, label);
            return true;
        }

        // The section parser runs before terse, query and selector handling, so any argument list
        // it claims, whether it succeeds or fails, is settled here; only a result that is neither
        // Success nor Failure lets dispatch continue.
        RegionTpsSectionCommandParseResult sectionParseResult = RegionTpsSectionCommandParser.parse(args);
        if (sectionParseResult instanceof RegionTpsSectionCommandParseResult.Success success) {
            return handleSectionCommand(sender, success.request());
        }
        if (sectionParseResult instanceof RegionTpsSectionCommandParseResult.Failure failure) {
            sender.sendMessage(Component.text(failure.message(), NamedTextColor.RED));
            return true;
        }

        if (args.length > 0 && args[0].equalsIgnoreCase("terse")) {
            return handleTerseCommand(sender, args);
        }

        if (args.length > 0 && args[0].equalsIgnoreCase("query")) {
            return handleQueryCommand(sender, args);
        }

        // A first argument that RegionTpsRegionRequest.isSelector accepts selects a single region,
        // as in the help's "#ID" form.
        if (args.length > 0 && RegionTpsRegionRequest.isSelector(args[0])) {
            return handleRegionCommand(sender, args);
        }

        // Everything left, including no arguments at all, goes to the direct output parser; a
        // Success shows the snapshot, and any other result is treated as a Failure whose message
        // is sent.
        RegionTpsDirectOutputParseResult parseResult = RegionTpsDirectOutputParser.parse(args);
        if (parseResult instanceof RegionTpsDirectOutputParseResult.Success success) {
            showSnapshot(sender, success.request());
            return true;
        }

        RegionTpsDirectOutputParseResult.Failure failure = (RegionTpsDirectOutputParseResult.Failure) parseResult;
        sender.sendMessage(Component.text(failure.message(), NamedTextColor.RED));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!RegionTpsPermissionPolicy.canUse(sender)) {
            return List.of();
        }

        return RegionTpsCommandCompletions.complete(args);
    }

    /**
     * Accepts "save NAME" and "save NAME MODE"; a third word that is not a known statistics mode
     * falls through, so "save a.json | match x" gets the pipeline error and other malformed forms
     * get the help text.
     */
    private boolean handleSaveCommand(CommandSender sender, String label, String[] args) {
        if (args.length == 2) {
            saveSnapshot(sender, args[1], EntityStatisticsMode.NONE);
            return true;
        }
        if (args.length == 3) {
            EntityStatisticsMode mode = EntityStatisticsMode.fromArgument(args[2]);
            if (mode != null) {
                saveSnapshot(sender, args[1], mode);
                return true;
            }
        }

        if (containsDirectOutputPipeline(args)) {
            sender.sendMessage(Component.text(
                "The | match, | display, and | section pipelines are available only for direct output, not save.",
                NamedTextColor.RED
            ));
            return true;
        }

        sendHelp(sender, label);
        return true;
    }

    /**
     * The parsed request supplies both the entity statistics mode to collect and the field
     * selection used when rendering.
     */
    private boolean handleSectionCommand(CommandSender sender, RegionTpsSectionCommandRequest request) {
        CommandReplyTarget replyTarget = createReplyTarget(sender);
        requestSnapshot(
            replyTarget,
            request.entityStatisticsMode(),
            snapshot -> replyTarget.send(RegionTpsSectionOutputRenderer.render(snapshot, request))
        );
        return true;
    }

    private boolean handleTerseCommand(CommandSender sender, String[] args) {
        // terse takes no options, so any extra word gets a usage message instead of being silently
        // ignored.
        if (args.length != 1) {
            sender.sendMessage(Component.text("Usage: /regiontps terse", NamedTextColor.RED));
            return true;
        }

        CommandReplyTarget replyTarget = createReplyTarget(sender);
        requestSnapshot(
            replyTarget,
            EntityStatisticsMode.NONE,
            snapshot -> replyTarget.send(RegionTpsTerseRenderer.render(snapshot))
        );
        return true;
    }

    private boolean handleQueryCommand(CommandSender sender, String[] args) {
        // The parser sees only the words after "query", so "query a b" parses ["a", "b"].
        RegionTpsQueryParseResult parseResult = RegionTpsQueryParser.parse(Arrays.copyOfRange(args, 1, args.length));
        if (parseResult instanceof RegionTpsQueryParseResult.Failure failure) {
            sender.sendMessage(Component.text(failure.message(), NamedTextColor.RED));
            return true;
        }

        RegionTpsQuery query = ((RegionTpsQueryParseResult.Success) parseResult).query();
        CommandReplyTarget replyTarget = createReplyTarget(sender);
        // Needed here because this path calls collectForQuery directly rather than going through
        // requestSnapshot, which holds the same guard; without it a snapshot would be collected
        // for a target that takes no reply.
        if (!replyTarget.acceptsResponses()) {
            return true;
        }
        deliverSnapshot(
            replyTarget,
            snapshotService.collectForQuery(query),
            snapshot -> replyTarget.send(RegionTpsQueryOutputRenderer.render(snapshot, query))
        );
        return true;
    }

    private boolean handleRegionCommand(CommandSender sender, String[] args) {
        RegionTpsRegionRequest request;
        try {
            // Parse errors arrive as IllegalArgumentException, and their message is shown to the
            // sender unchanged.
            request = RegionTpsRegionRequest.parse(args);
        } catch (IllegalArgumentException exception) {
            sender.sendMessage(Component.text(exception.getMessage(), NamedTextColor.RED));
            return true;
        }

        // tellraw output is refused for any non-player sender before a snapshot is collected.
        if (request.displayMode() == RegionTpsDisplayMode.TELLRAW && !(sender instanceof Player)) {
            sender.sendMessage(Component.text(
                "display tellraw is available only to in-game players; use display text or json from console/RCON.",
                NamedTextColor.RED
            ));
            return true;
        }

        CommandReplyTarget replyTarget = createReplyTarget(sender);
        // The reply target decides between the console rendering and the normal one, and the
        // choice is made when the snapshot arrives.
        requestSnapshot(
            replyTarget,
            request.entityStatisticsMode(),
            snapshot -> replyTarget.send(replyTarget.usesConsoleTransport()
                ? RegionTpsRegionOutputRenderer.renderForConsole(snapshot, request)
                : RegionTpsRegionOutputRenderer.render(snapshot, request))
        );
        return true;
    }

    /**
     * Applies the same player-only tellraw rule and console-or-normal choice as
     * handleRegionCommand, but renders with RegionTpsOutputRenderer.
     */
    private void showSnapshot(CommandSender sender, RegionTpsDirectOutputRequest request) {
        if (request.displayMode() == RegionTpsDisplayMode.TELLRAW && !(sender instanceof Player)) {
            sender.sendMessage(Component.text(
                "display tellraw is available only to in-game players; use display text or json from console/RCON.",
                NamedTextColor.RED
            ));
            return;
        }

        CommandReplyTarget replyTarget = createReplyTarget(sender);
        requestSnapshot(
            replyTarget,
            request.entityStatisticsMode(),
            snapshot -> replyTarget.send(replyTarget.usesConsoleTransport()
                ? RegionTpsOutputRenderer.renderForConsole(snapshot, request)
                : RegionTpsOutputRenderer.render(snapshot, request))
        );
    }

    /**
     * Skips collection entirely when the reply target does not accept responses, so no work is
     * started for a reply that cannot be delivered.
     */
    private void requestSnapshot(
        CommandReplyTarget replyTarget,
        EntityStatisticsMode mode,
        SnapshotConsumer consumer
    ) {
        if (!replyTarget.acceptsResponses()) {
            return;
        }
        deliverSnapshot(replyTarget, snapshotService.collect(mode), consumer);
    }

    /**
     * The whenComplete callback may run on the thread that completes the future, or on the calling
     * thread if the future is already done, so consumers reply through the target rather than
     * through the sender directly.
     */
    private void deliverSnapshot(
        CommandReplyTarget replyTarget,
        CompletableFuture<RegionSnapshot> snapshot,
        SnapshotConsumer consumer
    ) {
        // An exceptional completion is reported as a collection failure; the consumer runs only
        // with a successfully collected snapshot.
        snapshot.whenComplete((value, exception) -> {
            if (exception != null) {
                sendCollectionFailure(replyTarget, exception);
            } else {
                renderSnapshot(replyTarget, value, consumer);
            }
        });
    }

    private void sendCollectionFailure(CommandReplyTarget replyTarget, Throwable exception) {
        replyTarget.send(List.of(Component.text(
            "Failed to collect Folia region information: " + messageFor(exception),
            NamedTextColor.RED
        )));
    }

    /**
     * Catches runtime failures from rendering or sending and reports them as a render failure;
     * otherwise they would only complete the future returned by whenComplete, which
     * deliverSnapshot discards.
     */
    private void renderSnapshot(
        CommandReplyTarget replyTarget,
        RegionSnapshot snapshot,
        SnapshotConsumer consumer
    ) {
        try {
            consumer.accept(snapshot);
        } catch (RuntimeException exception) {
            replyTarget.send(List.of(Component.text(
                "Failed to render Folia region information: " + messageFor(exception),
                NamedTextColor.RED
            )));
        }
    }

    /**
     * Builds every usage line from the label the sender typed, so an alias shows in the help; the
     * detail count and the match part limit are read from their constants.
     */
    private void sendHelp(CommandSender sender, String label) {
        sender.sendMessage(Component.text("========== RegionTPS  Help ==========", NamedTextColor.AQUA, TextDecoration.BOLD));
        sender.sendMessage(helpLine("/" + label, "Output all Folia region information"));
        sender.sendMessage(helpLine("/" + label + " terse", "Output one compact line per region: ID, world, center, TPS, players, and entities"));
        sender.sendMessage(helpLine("/" + label + " #ID [detail|extensive] [| display <text|json|tellraw>]", "Output one active region as text, JSON, or interactive Minecraft output"));
        sender.sendMessage(helpLine("/" + label + " query \"CONDITION\"", "Output compact lines for regions matching and, or, and not comparisons"));
        sender.sendMessage(Component.text("query values: Chunks, Entities, Players, PlayerList, tps.15s, tps.1m, count.entities, count.<entity-id>; operators: ==, >, <, >=, <=.", NamedTextColor.GRAY));
        sender.sendMessage(helpLine("/" + label + " [detail|extensive] | section <FIELDS> [head N]", "Output only selected text fields; head limits EntityCounts entries"));
        sender.sendMessage(helpLine("/" + label + " #ID [detail|extensive] | section <FIELDS> [head N]", "Output selected text fields for one active region"));
        sender.sendMessage(Component.text("section fields: Center, Chunk, 15s, 1m, Chunks, Entities, Players, PlayerList, EntityCounts.", NamedTextColor.GRAY));
        sender.sendMessage(helpLine("/" + label + " detail", "Output the top " + EntityStatisticsMode.TOP_10.limit() + " entity counts in each region"));
        sender.sendMessage(helpLine("/" + label + " extensive", "Output all entity counts in each region"));
        sender.sendMessage(helpLine("/" + label + " [detail|extensive] | match [-i] [-v] [-o] \"POSIX ERE\"", "Filter direct output with an in-Java POSIX ERE"));
        sender.sendMessage(Component.text("match options: -i ignore case, -v select nonmatching records, -o output matching parts (up to " + RegionTpsOutputMatcher.MAX_ONLY_MATCHING_PARTS + ").", NamedTextColor.GRAY));
        sender.sendMessage(helpLine("/" + label + " [detail|extensive] | display <text|json|tellraw>", "Choose unchanged text, direct snapshot JSON, or interactive Minecraft output (players only for tellraw)"));
        sender.sendMessage(Component.text("display is final; match may precede text or tellraw, while JSON always remains complete.", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("display tellraw is available only to in-game players; console/RCON should use text or json.", NamedTextColor.GRAY));
        sender.sendMessage(helpLine("/" + label + " save <NAME.json> [detail|extensive]", "Export the selected snapshot to plugins/FoliaRegionTpsExport/"));
        sender.sendMessage(helpLine("/" + label + " help", "View Help"));
        sender.sendMessage(Component.text("worldKey use minecraft:overworld - namespace:key.", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Permission: regiontps.command (default: op)", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("====================================", NamedTextColor.AQUA, TextDecoration.BOLD));
    }

    /**
     * Validation and path confinement run before any snapshot is requested, so a rejected name
     * costs no collection.
     */
    private void saveSnapshot(CommandSender sender, String requestedFileName, EntityStatisticsMode mode) {
        String validationError = validateFileName(requestedFileName);
        if (validationError != null) {
            sender.sendMessage(Component.text(validationError, NamedTextColor.RED));
            return;
        }

        // Both paths are made absolute and normalized before the comparison; Path.startsWith
        // compares whole name elements, so a sibling folder such as "dataX" does not pass for
        // "data".
        Path dataFolder = plugin.getDataFolder().toPath().toAbsolutePath().normalize();
        Path output = dataFolder.resolve(requestedFileName).normalize();
        if (!output.startsWith(dataFolder)) {
            sender.sendMessage(Component.text("Illegal Filename", NamedTextColor.RED));
            return;
        }

        CommandReplyTarget replyTarget = createReplyTarget(sender);
        // The write is deferred until the snapshot future completes successfully.
        requestSnapshot(replyTarget, mode, snapshot -> writeSnapshot(replyTarget, snapshot, output));
    }

    private CommandReplyTarget createReplyTarget(CommandSender sender) {
        return CommandReplyTarget.forSender(plugin, sender);
    }

    /**
     * Hands the file write to the async scheduler so disk IO runs off the thread that completed
     * the snapshot; if scheduling itself throws, that is reported as a save failure.
     */
    private void writeSnapshot(CommandReplyTarget replyTarget, RegionSnapshot snapshot, Path output) {
        try {
            plugin.getServer().getAsyncScheduler().runNow(
                plugin,
                task -> writeSnapshotNow(replyTarget, snapshot, output)
            );
        } catch (RuntimeException exception) {
            replyTarget.send(List.of(Component.text(
                "Save file failed: " + messageFor(exception),
                NamedTextColor.RED
            )));
        }
    }

    /**
     * On success the reply gives regionCount and the resolved absolute path; an IO or runtime
     * failure is both logged as a warning and sent to the user.
     */
    private void writeSnapshotNow(CommandReplyTarget replyTarget, RegionSnapshot snapshot, Path output) {
        try {
            RegionSnapshotJsonWriter.write(snapshot, output);
            replyTarget.send(List.of(Component.text()
                .append(Component.text("Saved ", NamedTextColor.GREEN))
                .append(Component.text(Integer.toString(snapshot.regionCount()), NamedTextColor.YELLOW))
                .append(Component.text(" Regions to ", NamedTextColor.GREEN))
                .append(Component.text(output.toString(), NamedTextColor.AQUA))
                .build()));
        } catch (IOException | RuntimeException exception) {
            plugin.getLogger().warning("Failed to save region TPS snapshot to " + output + ": " + messageFor(exception));
            replyTarget.send(List.of(Component.text(
                "Save file failed: " + messageFor(exception),
                NamedTextColor.RED
            )));
        }
    }

    /**
     * Compares case-insensitively, so "HELP" and "?" both count.
     */
    private boolean isHelpArgument(String argument) {
        return argument.equalsIgnoreCase("help") || argument.equalsIgnoreCase("?");
    }

    /**
     * A pipe counts only as a whole argument, so "a|b.json" is not seen as a pipeline here.
     */
    private boolean containsDirectOutputPipeline(String[] args) {
        for (String argument : args) {
            if (argument.equals("|")) {
                return true;
            }
        }
        return false;
    }

    private Component helpLine(String command, String description) {
        return Component.text()
            .append(Component.text(command, NamedTextColor.YELLOW))
            .append(Component.text(" - ", NamedTextColor.DARK_GRAY))
            .append(Component.text(description, NamedTextColor.WHITE))
            .build();
    }

    /**
     * Returns an error message, or null when the name passes. Any name containing ".." is refused,
     * so "a..b.json" fails as well, while "." needs its own equality test because it has no "..".
     */
    private String validateFileName(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return "Filename can not be empty";
        }
        if (fileName.equals(".") || fileName.equals("..") || fileName.contains("..")) {
            return "Filename can not contain '..'";
        }
        if (containsIllegalFileCharacter(fileName)) {
            return "Filename can not contain Illegal char";
        }
        return null;
    }

    /**
     * Looks up each character of the name in INVALID_FILE_CHARACTERS and stops at the first hit;
     * "x:y.json" fails at the colon.
     */
    private static boolean containsIllegalFileCharacter(String fileName) {
        for (int index = 0; index < fileName.length(); index++) {
            if (INVALID_FILE_CHARACTERS.indexOf(fileName.charAt(index)) >= 0) {
                return true;
            }
        }
        return false;
    }

    // Reports the message of the innermost cause, or its type name when it has none.
    private static String messageFor(Throwable exception) {
        Throwable current = exception;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    /**
     * Render callback for a collected snapshot; it is invoked only inside renderSnapshot, which
     * turns its runtime exceptions into a reply.
     */
    @FunctionalInterface
    private interface SnapshotConsumer {
        void accept(RegionSnapshot snapshot);
    }
}

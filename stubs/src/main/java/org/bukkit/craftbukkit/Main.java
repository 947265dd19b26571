package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginLoader;

/**
 * Stand-in for the Folia server's console program. It starts the stand-in server on a world file,
 * loads the plug-in from plugin.yml with its data folder under plugins/, and runs each typed line
 * as the console, an RCON client or a player. Before it reads the next line, the work that the
 * line scheduled has finished.
 */
public final class Main {
    private static final String USAGE = "Type /regiontps ..., rcon /regiontps ..., as NAME /regiontps ..., "
            + "tab [as NAME] /regiontps ..., or stop.";

    private final Server server = new Server();
    private final StringBuffer output = new StringBuffer();
    private final CommandSender console = new ConsoleSender();
    private final JavaPlugin plugin;

    private Main(String worldFile, Path serverDirectory) throws Exception {
        WorldFile.load(worldFile, server, message -> print(GsonComponentSerializer.gson().serialize(message)));
        Bukkit.setServer(server);
        plugin = PluginLoader.enable(server, serverDirectory.resolve("plugins"));
    }

    /** Starts the server on the world file's text, with plugins/ under the server directory. */
    public static Main start(String worldFile, Path serverDirectory) throws Exception {
        return new Main(worldFile, serverDirectory);
    }

    public static void main(String[] args) throws Exception {
        Path worldFile = Path.of(args.length > 0 ? args[0] : "stubs/sample-world.yml");
        Main main = start(Files.readString(worldFile), Path.of("").toAbsolutePath());
        System.out.println(USAGE);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.strip().equals("stop"); line = input.readLine()) {
            System.out.print(main.handle(line));
            System.out.flush();
        }
        main.stop();
    }

    public Server server() {
        return server;
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    /** Runs one typed line and returns what it printed. */
    public String handle(String line) throws InterruptedException {
        String text = line.stripLeading();
        boolean tab = text.startsWith("tab ");
        text = tab ? text.substring(4).stripLeading() : text.stripTrailing();
        CommandSender sender = console;
        RconSender rcon = null;
        if (!tab && text.startsWith("rcon ")) {
            rcon = new RconSender();
            sender = rcon;
            text = text.substring(5).stripLeading();
        } else if (text.startsWith("as ")) {
            String[] nameAndCommand = text.substring(3).stripLeading().split(" ", 2);
            sender = player(nameAndCommand[0]);
            if (sender == null) {
                return "No online player is named " + nameAndCommand[0] + ".\n";
            }
            text = nameAndCommand.length > 1 ? nameAndCommand[1].stripLeading() : "";
        }
        if (text.isEmpty() && sender == console && !tab) {
            return "";
        }
        if (!text.startsWith("/")) {
            return USAGE + "\n";
        }
        // As on a server, a command line is split at single spaces; a trailing space gives tab
        // completion an empty last argument.
        String[] words = text.substring(1).split(" ", tab ? -1 : 0);
        PluginCommand command = plugin.getCommand(words[0]);
        if (command == null) {
            return "Unknown command /" + words[0] + ".\n";
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (tab) {
            print(command.tabComplete(sender, words[0], args).toString());
        } else {
            command.execute(sender, words[0], args);
            // A real server returns to the console at once; here the line's scheduled tasks finish
            // before its output is taken.
            server.getSchedulerThreads().awaitIdle();
            // Unlike a real RCON reply, which is taken when the command returns, this one also
            // holds what the line's scheduled tasks sent.
            if (rcon != null) {
                output.append(rcon.getListener().response());
            }
        }
        String printed = output.toString();
        output.setLength(0);
        return printed;
    }

    /** Disables the plug-in, as stop or the end of input does, and stops the scheduler threads. */
    public void stop() {
        PluginLoader.disable(plugin);
        server.getSchedulerThreads().shutdown();
    }

    private Player player(String name) {
        return server.getOnlinePlayers().stream()
                .filter(player -> player.getName().equalsIgnoreCase(name))
                .findFirst()
                .orElse(null);
    }

    private void print(String text) {
        output.append(text).append('\n');
    }

    private static String plain(Component message) {
        return PlainTextComponentSerializer.plainText().serialize(message);
    }

    private final class ConsoleSender implements ConsoleCommandSender {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print(plain(message));
        }
    }

    /** An RCON client: what it is sent goes to its listener's buffer, which becomes the response. */
    public static final class RconSender implements RemoteConsoleCommandSender {
        private final RconListener listener = new RconListener();

        public RconListener getListener() {
            return listener;
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            listener.buffer.append(plain(message)).append('\n');
        }
    }

    public static final class RconListener {
        private final StringBuffer buffer = new StringBuffer();

        /** The response so far; it waits for the buffer's monitor, which a pending RCON reply holds. */
        public String response() {
            return buffer.toString();
        }
    }
}

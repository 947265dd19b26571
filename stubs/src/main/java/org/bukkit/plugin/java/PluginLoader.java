package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the server's plug-in loader: reads plugin.yml from the class path, makes its main
 * class, gives it the server, a logger, its data folder and the commands plugin.yml declares, and
 * enables it.
 */
public final class PluginLoader {
    private PluginLoader() {
    }

    public static JavaPlugin enable(Server server, Path pluginsFolder) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream input = PluginLoader.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (input == null) {
                throw new IOException("plugin.yml is not on the class path.");
            }
            description = new Yaml().load(input);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = Class.forName((String) description.get("main"))
                .asSubclass(JavaPlugin.class)
                .getConstructor()
                .newInstance();
        Map<String, PluginCommand> commands = new HashMap<>();
        Object declared = description.getOrDefault("commands", Map.of());
        for (Object command : ((Map<?, ?>) declared).keySet()) {
            String commandName = command.toString().toLowerCase(Locale.ROOT);
            commands.put(commandName, new PluginCommand(commandName));
        }
        plugin.init(server, Logger.getLogger(name), pluginsFolder.resolve(name).toFile(), commands);
        plugin.setEnabled(true);
        return plugin;
    }

    public static void disable(JavaPlugin plugin) {
        // This only clears the enabled flag and runs onDisable. A server's plug-in manager also
        // cancels the plug-in's scheduled tasks and unregisters its listeners and services.
        plugin.setEnabled(false);
    }
}

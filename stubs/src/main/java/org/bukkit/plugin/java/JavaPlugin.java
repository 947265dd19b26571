package org.bukkit.plugin.java;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;

/** Stand-in for a Java plug-in's base class; PluginLoader gives it what the server would. */
public abstract class JavaPlugin {
    private Server server;
    private Logger logger;
    private File dataFolder;
    private Map<String, PluginCommand> commands = Map.of();
    private volatile boolean enabled;

    public void onEnable() {
    }

    public void onDisable() {
    }

    /**
     * A name with the plug-in name and a colon in front gives null here, while Bukkit also
     * resolves that form.
     */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public boolean isEnabled() {
        return enabled;
    }

    void init(Server server, Logger logger, File dataFolder, Map<String, PluginCommand> commands) {
        this.server = server;
        this.logger = logger;
        this.dataFolder = dataFolder;
        this.commands = Map.copyOf(commands);
    }

    /**
     * As on a server, the plug-in counts as disabled before onDisable runs, and a plug-in whose
     * onEnable throws is disabled again.
     */
    void setEnabled(boolean enable) {
        if (enabled == enable) {
            return;
        }
        enabled = enable;
        if (!enable) {
            onDisable();
            return;
        }
        try {
            onEnable();
        } catch (RuntimeException exception) {
            logger.log(Level.SEVERE, "Error while enabling the plug-in; disabling it.", exception);
            setEnabled(false);
        }
    }
}

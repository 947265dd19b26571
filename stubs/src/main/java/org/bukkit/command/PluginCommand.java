package org.bukkit.command;

import java.util.List;

/** Stand-in for a command that a plug-in declares in plugin.yml and handles itself. */
public final class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    /** Runs the command as the server does when a sender types it. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (executor == null) {
            throw new IllegalStateException("No executor is registered for /" + getName() + ".");
        }
        return executor.onCommand(sender, this, label, args);
    }

    /** Completes the last argument, or offers nothing when no completer is registered. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // With no completer, Bukkit asks the executor if it completes, else offers player names.
        return tabCompleter == null ? List.of() : tabCompleter.onTabComplete(sender, this, alias, args);
    }
}

package org.bukkit.command;

/** Stand-in for an RCON client as a command sender. */
public interface RemoteConsoleCommandSender extends CommandSender {
}

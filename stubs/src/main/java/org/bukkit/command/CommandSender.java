package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Stand-in for whoever runs a command; messages reach it through adventure's Audience. */
public interface CommandSender extends Audience {
    boolean hasPermission(String permission);
}

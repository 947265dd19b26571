package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.command.CommandSender;

/** Stand-in for a Bukkit entity, whose tasks run on its own scheduler. */
public interface Entity extends CommandSender {
    EntityScheduler getScheduler();
}

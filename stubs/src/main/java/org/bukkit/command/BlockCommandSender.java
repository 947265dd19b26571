package org.bukkit.command;

import org.bukkit.block.Block;

/** Stand-in for a command block as a command sender. */
public interface BlockCommandSender extends CommandSender {
    Block getBlock();
}

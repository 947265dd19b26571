/*
 * Holds the server that the static calls forward to; setServer replaces an earlier server, unlike
 * Bukkit, which throws once one is set.
 */
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Player;

/** Stand-in for Bukkit's static access to the running server. */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    public static void setServer(Server runningServer) {
        server = runningServer;
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }
}

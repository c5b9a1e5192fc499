/* Stand-in for the Bukkit API: hands the static calls on to the running stand-in server. */
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

import standin.StandInServer;

public final class Bukkit {

    private static StandInServer server;

    private Bukkit() {
    }

    /**
     * Unlike Bukkit, a second call does not throw.
     */
    public static void setServer(StandInServer server) {
        Bukkit.server = server;
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return server.getOfflinePlayer(name);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }
}

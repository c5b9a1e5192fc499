/* Stand-in for the Bukkit API: an online player of the stand-in server. */
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

import standin.StandInServer;

public class Player extends OfflinePlayer implements CommandSender {

    private final StandInServer server;

    public Player(String name, StandInServer server) {
        super(name);
        this.server = server;
    }

    public boolean isOp() {
        return server.isOperator(getUniqueId());
    }

    /** An operator has every permission, anyone else none. */
    @Override
    public boolean hasPermission(String permission) {
        // The permission name is ignored, unlike Bukkit's per-permission defaults.
        return isOp();
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + getName() + "] " + message);
    }

    public void kickPlayer(String message) {
        server.kick(this, message);
    }
}

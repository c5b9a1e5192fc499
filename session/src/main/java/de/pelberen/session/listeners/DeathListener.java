/*
 * Temporarily bans any non-operator player who dies, then kicks them, using the plugin's ban
 * manager and configured messages.
 */
package de.pelberen.session.listeners;

import de.pelberen.session.PelbeRenSessionPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public class DeathListener implements Listener {
    private final PelbeRenSessionPlugin plugin;

    public DeathListener(PelbeRenSessionPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // Operators are exempt and are neither banned nor kicked.
        if (player.isOp()) {
            return;
        }

        // The duration 30 * 60 * 1000 is 1,800,000, which is thirty minutes if read as
        // milliseconds. The ban is recorded before the kick.
        plugin.getBanManager().banPlayer(player, plugin.getMessage("deathban.reason"), 30L * 60L * 1000L, false);
        player.kickPlayer(plugin.getMessage("deathban.kick"));
    }
}

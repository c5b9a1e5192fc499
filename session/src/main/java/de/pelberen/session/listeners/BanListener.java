/*
 * Refuses logins during the asynchronous pre-login phase: a banned player is kicked with the ban
 * message, and otherwise, while the session is locked, anyone not on the session whitelist is
 * kicked with the lock message.
 */
package de.pelberen.session.listeners;

import de.pelberen.session.PelbeRenSessionPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class BanListener implements Listener {

    private final PelbeRenSessionPlugin plugin;

    public BanListener(PelbeRenSessionPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onAsyncPlayerPreLogin(AsyncPlayerPreLoginEvent event) {
        if (plugin.getBanManager().isBanned(event.getUniqueId())) {
            event.disallow(
                AsyncPlayerPreLoginEvent.Result.KICK_BANNED,
                plugin.getBanManager().getBanKickMessage(event.getUniqueId())
            );
            // The ban check runs first and returns, so a banned player is refused as banned even
            // when whitelisted.
            return;
        }

        if (plugin.getBanManager().isSessionLocked() &&
            !plugin.getBanManager().isSessionWhitelisted(event.getUniqueId())) {
            event.disallow(
                AsyncPlayerPreLoginEvent.Result.KICK_WHITELIST,
                plugin.getBanManager().getSessionLockMessage()
            );
        }
    }
}

/*
 * Lists active bans to a sender who holds the banlist permission: it reads the ban map from the
 * plugin's BanManager, sends a header, then one formatted line per entry with name, reason,
 * remaining time and a shadow marker.
 */
package de.pelberen.session.commands;

import de.pelberen.session.PelbeRenSessionPlugin;
import de.pelberen.session.manager.BanManager;

import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class BanListCommand implements CommandExecutor {

    private final PelbeRenSessionPlugin plugin;

    public BanListCommand(PelbeRenSessionPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("shadowbansession.banlist")) {
            sender.sendMessage(plugin.getMessage("no-permission"));
            return true;
        }
        BanManager banManager = plugin.getBanManager();

        // The map is a read-only view of the manager's live entries, so a ban whose expiry has
        // passed stays listed until a lookup removes it, showing a remaining time of 0s.
        Map<UUID, BanManager.BanInfo> bans = banManager.getBanEntries();
        if (bans.isEmpty()) {
            sender.sendMessage(plugin.getMessage("banlist.none"));
            return true;
        }

        sender.sendMessage(plugin.getMessage("banlist.header"));

        for (Map.Entry<UUID, BanManager.BanInfo> entry : bans.entrySet()) {
            BanManager.BanInfo info = entry.getValue();
            // Non-shadow bans get an empty string so the shadow placeholder still has a value for
            // every entry.
            String shadowSuffix = info.isShadow() ? " §c[Shadow]" : "";
            sender.sendMessage(plugin.formatMessage(
                "banlist.entry",
                Map.of(
                    "player", info.getPlayerName(),
                    "reason", info.getReason(),
                    "time", info.getRemainingTime(),
                    "shadow", shadowSuffix
                )
            ));
        }

        return true;
    }
}

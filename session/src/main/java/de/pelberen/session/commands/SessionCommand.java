/*
 * Handles the session command, which locks or unlocks joining and edits the whitelist of players
 * let in while locked, and offers tab completion for it. Each change goes through BanManager,
 * which saves to disk on every call; the pre-login listener reads this state. Subcommand names
 * match case-insensitively.
 */
package de.pelberen.session.commands;

import de.pelberen.session.PelbeRenSessionPlugin;
import de.pelberen.session.manager.BanManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class SessionCommand implements CommandExecutor, TabCompleter {

    private final PelbeRenSessionPlugin plugin;

    public SessionCommand(PelbeRenSessionPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        BanManager banManager = plugin.getBanManager();
        if (!sender.hasPermission("shadowbansession.session")) {
            sender.sendMessage(plugin.getMessage("no-permission"));
            return true;
        }
        // Every branch returns true, even on bad input, so Bukkit never prints the command's own
        // usage on top of the plugin's message.
        if (args.length == 0) {
            sender.sendMessage(plugin.getMessage("usage.session"));
            return true;
        }
        if (args[0].equalsIgnoreCase("lock")) {
            banManager.setSessionLocked(true);
            sender.sendMessage(plugin.getMessage("session.lock"));
            return true;
        }
        if (args[0].equalsIgnoreCase("unlock")) {
            banManager.setSessionLocked(false);
            sender.sendMessage(plugin.getMessage("session.unlock"));
            return true;
        }
        if (args[0].equalsIgnoreCase("whitelist")) {
            // Exactly three arguments are needed, as in whitelist add name; any other count gets
            // the whitelist usage text.
            if (args.length != 3) {
                sender.sendMessage(plugin.getMessage("usage.session.whitelist"));
                return true;
            }
            String action = args[1].toLowerCase();
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
            // A target with no known name is refused here, so the messages below can always insert
            // target.getName().
            if (target == null || target.getName() == null) {
                sender.sendMessage(plugin.getMessage("player.not.found"));
                return true;
            }

            if (action.equals("add")) {
                banManager.addSessionWhitelist(target);
                sender.sendMessage(plugin.formatMessage("whitelist.added", Map.of("player", target.getName())));
                return true;
            }
            // Removing checks membership first so a player not on the list gets its own message;
            // adding needs no check because the whitelist is a set and a repeat add changes
            // nothing.
            if (action.equals("remove")) {
                if (!banManager.isSessionWhitelisted(target.getUniqueId())) {
                    sender.sendMessage(plugin.getMessage("whitelist.not.contains"));
                    return true;
                }
                banManager.removeSessionWhitelist(target);
                sender.sendMessage(plugin.formatMessage("whitelist.removed", Map.of("player", target.getName())));
                return true;
            }

            // Any second argument other than add or remove falls through to the usage text.
            sender.sendMessage(plugin.getMessage("usage.session.whitelist"));
            return true;
        }

        sender.sendMessage(plugin.getMessage("unknown.subcommand"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The suggestions depend on the argument position: subcommands first, add or remove after
        // whitelist, then online player names, each passed with the partial text to CommandUtils.
        if (args.length == 1) {
            return CommandUtils.match(Arrays.asList("lock", "unlock", "whitelist"), args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("whitelist")) {
            return CommandUtils.match(Arrays.asList("add", "remove"), args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("whitelist")
            && (args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("remove"))) {
            return CommandUtils.getOnlinePlayerNames(args[2]);
        }
        return Collections.emptyList();
    }
}

/*
 * Narrows tab-completion candidates to those that begin with what was typed, ignoring case, and
 * builds the candidate list of online player names for that same filter.
 */
package de.pelberen.session.commands;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Tab-completion helpers. Matching is by prefix and ignores case.
 */
public final class CommandUtils {

    private CommandUtils() {
    }

    public static List<String> match(List<String> options, String typed) {
        // Lowercasing both sides lets "a" match "Alice". An empty typed string, as after a
        // trailing space, matches every option.
        String prefix = typed.toLowerCase();
        return options.stream()
            .filter(option -> option.toLowerCase().startsWith(prefix))
            .collect(Collectors.toList());
    }

    public static List<String> getOnlinePlayerNames(String typed) {
        return match(Bukkit.getOnlinePlayers().stream().map(OfflinePlayer::getName).collect(Collectors.toList()), typed);
    }
}

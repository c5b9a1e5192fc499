package de.pelberen.session;

import de.pelberen.session.commands.BanListCommand;
import de.pelberen.session.commands.SessionCommand;
import de.pelberen.session.listeners.BanListener;
import de.pelberen.session.listeners.DeathListener;
import de.pelberen.session.manager.BanManager;
import de.pelberen.session.manager.MuteManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The class the server starts. Loads the stored bans and mutes and the messages, and wires the
 * commands and listeners.
 */
public class PelbeRenSessionPlugin extends JavaPlugin {

    private final Properties messages = new Properties();
    private BanManager banManager;
    private MuteManager muteManager;

    @Override
    public void onEnable() {
        // Both stores are loaded before the commands and listeners are registered, so the first
        // command or login already sees the stored lock, whitelist, bans and mutes.
        banManager = new BanManager(this);
        banManager.loadData();
        muteManager = new MuteManager(this);
        muteManager.loadData();

        // Message keys contain dots and some are prefixes of others, so they live in a flat file.
        try (InputStream in = getResource("messages.properties")) {
            // Read as UTF-8 because Properties.load on a bare stream would take the bytes as
            // ISO-8859-1 and garble umlauts.
            messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Enabling goes on, and every message then shows as its key.
            getLogger().severe("Fehler beim Laden der Nachrichten!");
        }

        SessionCommand sessionCommand = new SessionCommand(this);
        // session and banlist must be declared in plugin.yml, since getCommand gives null for an
        // undeclared command.
        getCommand("session").setExecutor(sessionCommand);
        getCommand("session").setTabCompleter(sessionCommand);
        getCommand("banlist").setExecutor(new BanListCommand(this));

        Bukkit.getPluginManager().registerEvents(new BanListener(this), this);
        Bukkit.getPluginManager().registerEvents(new DeathListener(this), this);
    }

    public BanManager getBanManager() {
        return banManager;
    }

    public MuteManager getMuteManager() {
        return muteManager;
    }

    /**
     * Never null: a key without a text gives the key itself.
     */
    public String getMessage(String key) {
        return messages.getProperty(key, key);
    }

    /**
     * Puts each value in place of its {name} in the message.
     */
    public String formatMessage(String key, Map<String, String> placeholders) {
        // Replaces in the map's iteration order, and names not in the map stay as written.
        // Example: "{player}: {reason}" with player=Bob and reason=Cheats gives "Bob: Cheats".
        String message = getMessage(key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            message = message.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return message;
    }
}

/*
 * Keeps the set of muted players and their names in memory and mirrors them to mutes.yml; mutes
 * have no expiry. loadData reads the file into memory, and mutePlayer and unmutePlayer each update
 * the UUID set and the name map together and then rewrite the whole file. isMuted answers from the
 * set alone, while getMutedEntries hands out the names.
 */
package de.pelberen.session.manager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class MuteManager {

    private final JavaPlugin plugin;
    private final File dataFile;
    private final Set<UUID> mutedPlayers;
    /**
     * Kept in step with mutedPlayers: each muted UUID has a name entry here.
     */
    private final Map<UUID, String> mutedNames;

    public MuteManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.mutedPlayers = new HashSet<>();
        this.mutedNames = new HashMap<>();
        this.dataFile = new File(plugin.getDataFolder(), "mutes.yml");

        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
    }

    /**
     * Adds to the current memory without clearing it; keys that are not valid UUIDs are skipped.
     */
    public void loadData() {
        if (!dataFile.exists()) {
            return;
        }

        FileConfiguration config = YamlConfiguration.loadConfiguration(dataFile);
        if (config.contains("mutes")) {
            for (String key : config.getConfigurationSection("mutes").getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(key);
                    mutedPlayers.add(uuid);
                    mutedNames.put(uuid, config.getString("mutes." + key + ".name", "Unbekannt"));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    /**
     * Writes only the UUID-to-name entries of players currently muted, replacing the file's old
     * content; a failed write is logged and memory is kept.
     */
    public void saveData() {
        FileConfiguration config = new YamlConfiguration();
        for (UUID uuid : mutedPlayers) {
            config.set("mutes." + uuid.toString() + ".name", mutedNames.getOrDefault(uuid, "Unbekannt"));
        }

        try {
            config.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Fehler beim Speichern von Mute-Daten!");
            e.printStackTrace();
        }
    }

    public void mutePlayer(OfflinePlayer target) {
        if (target.getUniqueId() == null) {
            return;
        }
        mutedPlayers.add(target.getUniqueId());
        // Muting an already muted player only refreshes the stored name.
        mutedNames.put(target.getUniqueId(), target.getName() != null ? target.getName() : "Unbekannt");
        saveData();
    }

    public void unmutePlayer(OfflinePlayer target) {
        if (target.getUniqueId() == null) {
            return;
        }
        mutedPlayers.remove(target.getUniqueId());
        mutedNames.remove(target.getUniqueId());
        saveData();
    }

    public boolean isMuted(UUID uuid) {
        return mutedPlayers.contains(uuid);
    }

    /**
     * Returns a copy, so callers can change it without touching the manager's state.
     */
    public Map<UUID, String> getMutedEntries() {
        return new HashMap<>(mutedNames);
    }
}

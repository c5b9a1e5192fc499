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

/**
 * Keeps muted UUIDs and their last known names; every change rewrites mutes.yml.
 */
public class MuteManager {
    private final JavaPlugin plugin;
    private final File dataFile;
    private final Set<UUID> mutedPlayers = new HashSet<>();
    private final Map<UUID, String> mutedNames = new HashMap<>();

    public MuteManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "mutes.yml");
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
    }

    /**
     * Each valid UUID key counts as muted; keys that do not parse as UUIDs are skipped.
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
     * The name fallback covers UUIDs that are in the set but have no stored name.
     */
    public void saveData() {
        FileConfiguration config = new YamlConfiguration();
        for (UUID uuid : mutedPlayers) {
            config.set("mutes." + uuid.toString() + ".name", mutedNames.getOrDefault(uuid, "Unbekannt"));
        }
        try {
            config.save(dataFile);
        } catch (IOException ex) {
            plugin.getLogger().severe("Fehler beim Speichern von Mute-Daten!");
            ex.printStackTrace();
        }
    }

    /**
     * Muting again only refreshes the stored name; a null name is stored as "Unbekannt".
     */
    public void mutePlayer(OfflinePlayer target) {
        if (target.getUniqueId() == null) {
            return;
        }
        mutedPlayers.add(target.getUniqueId());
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
     * Returns a copy, so callers cannot change the mute state through it.
     */
    public Map<UUID, String> getMutedEntries() {
        return new HashMap<>(mutedNames);
    }
}

package de.pelberen.session.manager;

import de.pelberen.session.PelbeRenSessionPlugin;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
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
 * Holds timed bans, the session lock flag and the session whitelist, all written to
 * custom-bans.yml after every change.
 */
public class BanManager {
    private final JavaPlugin plugin;
    private final File dataFile;
    private final Map<UUID, BanInfo> banEntries = new HashMap<>();
    private final Set<UUID> sessionWhitelist = new HashSet<>();
    private boolean sessionLocked = false;

    public BanManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "custom-bans.yml");
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
    }

    /**
     * Adds to the in-memory state without clearing it first; a missing file leaves the defaults
     * untouched.
     */
    public void loadData() {
        if (!dataFile.exists()) {
            return;
        }

        FileConfiguration config = YamlConfiguration.loadConfiguration(dataFile);
        sessionLocked = config.getBoolean("session.locked", false);
        if (config.contains("session.whitelist")) {
            // Whitelist entries are stored as keys; keys that are not valid UUIDs are skipped
            // without notice.
            for (String key : config.getConfigurationSection("session.whitelist").getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(key);
                    sessionWhitelist.add(uuid);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        if (config.contains("bans")) {
            for (String key : config.getConfigurationSection("bans").getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(key);
                    String playerName = config.getString("bans." + key + ".name", "Unbekannt");
                    String reason = config.getString("bans." + key + ".reason", "Gebannt");
                    // A missing expiry reads as 0, which is already in the past, so such entries
                    // are dropped here.
                    long expiresAt = config.getLong("bans." + key + ".expires", 0L);
                    boolean shadow = config.getBoolean("bans." + key + ".shadow", false);
                    BanInfo info = new BanInfo(playerName, reason, expiresAt, shadow);
                    // Entries that expired while offline are not loaded, so the next save removes
                    // them from disk.
                    if (!info.isExpired()) {
                        banEntries.put(uuid, info);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    /**
     * Rebuilds the whole file from memory, so anything on disk that is not held in memory is
     * overwritten.
     */
    public void saveData() {
        FileConfiguration config = new YamlConfiguration();
        config.set("session.locked", sessionLocked);
        for (UUID uuid : sessionWhitelist) {
            config.set("session.whitelist." + uuid.toString(), true);
        }
        for (Map.Entry<UUID, BanInfo> entry : banEntries.entrySet()) {
            String key = entry.getKey().toString();
            BanInfo info = entry.getValue();
            config.set("bans." + key + ".name", info.playerName);
            config.set("bans." + key + ".reason", info.reason);
            config.set("bans." + key + ".expires", info.expiresAt);
            config.set("bans." + key + ".shadow", info.shadow);
        }
        try {
            config.save(dataFile);
        } catch (IOException ex) {
            plugin.getLogger().severe("Fehler beim Speichern von Ban-Daten!");
            ex.printStackTrace();
        }
    }

    public boolean isBanned(UUID uuid) {
        return getBanInfo(uuid) != null;
    }

    /**
     * Expired entries are removed lazily on lookup, and the removal is saved at once.
     */
    public BanInfo getBanInfo(UUID uuid) {
        BanInfo info = banEntries.get(uuid);
        if (info == null) {
            return null;
        }
        if (info.isExpired()) {
            banEntries.remove(uuid);
            saveData();
            return null;
        }
        return info;
    }

    /**
     * Expiry is absolute wall-clock time; an existing ban for the same UUID is replaced, not
     * extended.
     */
    public void banPlayer(OfflinePlayer target, String reason, long durationMillis, boolean shadow) {
        UUID uuid = target.getUniqueId();
        if (uuid == null) {
            return;
        }
        // A duration of zero or less gives a ban that getBanInfo treats as expired on the next
        // lookup.
        long expiresAt = System.currentTimeMillis() + durationMillis;
        String name = target.getName() != null ? target.getName() : "Unbekannt";
        banEntries.put(uuid, new BanInfo(name, reason, expiresAt, shadow));
        saveData();
    }

    public void unbanPlayer(OfflinePlayer target) {
        if (target.getUniqueId() == null) {
            return;
        }
        banEntries.remove(target.getUniqueId());
        saveData();
    }

    public boolean isSessionLocked() {
        return sessionLocked;
    }

    public void setSessionLocked(boolean locked) {
        this.sessionLocked = locked;
        saveData();
    }

    /**
     * Read-only view of the live map; it may still hold entries that have expired but not yet been
     * looked up.
     */
    public Map<UUID, BanInfo> getBanEntries() {
        return Collections.unmodifiableMap(banEntries);
    }

    public void addSessionWhitelist(OfflinePlayer target) {
        if (target.getUniqueId() == null) {
            return;
        }
        sessionWhitelist.add(target.getUniqueId());
        saveData();
    }

    public void removeSessionWhitelist(OfflinePlayer target) {
        if (target.getUniqueId() == null) {
            return;
        }
        sessionWhitelist.remove(target.getUniqueId());
        saveData();
    }

    public boolean isSessionWhitelisted(UUID uuid) {
        return sessionWhitelist.contains(uuid);
    }

    /**
     * Goes through getBanInfo, so an expired ban is removed and reported as not banned.
     */
    public String getBanKickMessage(UUID uuid) {
        BanInfo info = getBanInfo(uuid);
        if (info == null) {
            return "§cDu bist nicht gebannt.";
        }
        return "§cDu bist gebannt:\n§7" + info.reason + "\n§6Ablauf in: " + info.getRemainingTime();
    }

    public String getSessionLockMessage() {
        if (plugin instanceof PelbeRenSessionPlugin) {
            return ((PelbeRenSessionPlugin) plugin).getMessage("session.lock.message");
        }
        return "§cScene geloggt! Joinen nicht verfügbar.";
    }

    public static class BanInfo {
        private final String playerName;
        private final String reason;
        private final long expiresAt;
        private final boolean shadow;

        public BanInfo(String playerName, String reason, long expiresAt, boolean shadow) {
            this.playerName = playerName;
            this.reason = reason;
            this.expiresAt = expiresAt;
            this.shadow = shadow;
        }

        /**
         * Expiry is inclusive: a ban ends at the exact millisecond stored.
         */
        public boolean isExpired() {
            return System.currentTimeMillis() >= expiresAt;
        }

        public boolean isShadow() {
            return shadow;
        }

        /**
         * Example: 90,061 s left gives "1d 1h 1m 1s"; zero parts are omitted except seconds, so 60
         * s gives "1m 0s".
         */
        public String getRemainingTime() {
            // Clamped to zero, so an expired ban shows "0s" rather than a negative value.
            long diff = Math.max(0L, (expiresAt - System.currentTimeMillis()) / 1000L);
            long days = diff / 86400;
            diff %= 86400;
            long hours = diff / 3600;
            diff %= 3600;
            long minutes = diff / 60;
            diff %= 60;
            StringBuilder builder = new StringBuilder();
            if (days > 0) {
                builder.append(days).append("d ");
            }
            if (hours > 0) {
                builder.append(hours).append("h ");
            }
            if (minutes > 0) {
                builder.append(minutes).append("m ");
            }
            builder.append(diff).append("s");
            return builder.toString();
        }

        public String getPlayerName() {
            return playerName;
        }

        public String getReason() {
            return reason;
        }
    }
}

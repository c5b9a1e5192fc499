/*
 * Keeps timed bans, a session-lock flag and a session whitelist in memory and mirrors them to
 * custom-bans.yml. loadData fills memory from the file, and every mutating method then rewrites
 * the whole file through saveData. Lookups go through getBanInfo, which drops a ban lazily once
 * its expiry has passed. The concurrent map and key set and the volatile flag let the async login
 * listener read state that commands change.
 */
package de.pelberen.session.manager;

import de.pelberen.session.PelbeRenSessionPlugin;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class BanManager {

    private final JavaPlugin plugin;
    private final File dataFile;

    /**
     * Keyed by player UUID; may hold records whose expiry has already passed until getBanInfo or a
     * reload drops them.
     */
    private final Map<UUID, BanInfo> banEntries;
    private final Set<UUID> sessionWhitelist;
    private volatile boolean sessionLocked;

    public BanManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.banEntries = new ConcurrentHashMap<>();
        this.sessionWhitelist = ConcurrentHashMap.newKeySet();
        this.sessionLocked = false;
        this.dataFile = new File(plugin.getDataFolder(), "custom-bans.yml");

        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
    }

    /**
     * Entries are added to what is already in memory; nothing is cleared first. A missing file
     * leaves the defaults: unlocked, empty whitelist, no bans.
     */
    public void loadData() {
        if (!dataFile.exists()) {
            return;
        }

        FileConfiguration config = YamlConfiguration.loadConfiguration(dataFile);
        sessionLocked = config.getBoolean("session.locked", false);

        if (config.contains("session.whitelist")) {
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
                    // Missing fields fall back to defaults; a missing expires value becomes 0,
                    // which is already in the past, so such a ban is dropped by the expiry check
                    // below. Keys that are not valid UUIDs are skipped.
                    String playerName = config.getString("bans." + key + ".name", "Unbekannt");
                    String reason = config.getString("bans." + key + ".reason", "Gebannt");
                    long expiresAt = config.getLong("bans." + key + ".expires", 0L);
                    boolean shadow = config.getBoolean("bans." + key + ".shadow", false);
                    BanInfo info = new BanInfo(playerName, reason, expiresAt, shadow);
                    if (!info.isExpired()) {
                        banEntries.put(uuid, info);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    /**
     * Builds a fresh configuration from memory and overwrites the whole file, so anything removed
     * from memory disappears from disk too. Being synchronized, calls from different threads write
     * one after another; a failed write is logged and memory is kept.
     */
    public synchronized void saveData() {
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
        } catch (IOException e) {
            plugin.getLogger().severe("Fehler beim Speichern von Ban-Daten!");
            e.printStackTrace();
        }
    }

    public boolean isBanned(UUID uuid) {
        return getBanInfo(uuid) != null;
    }

    /**
     * Returns the active ban or null. An expired record is removed and the file saved as a side
     * effect, so isBanned and getBanKickMessage may also write to disk.
     */
    public BanInfo getBanInfo(UUID uuid) {
        BanInfo info = banEntries.get(uuid);
        if (info == null) {
            return null;
        }
        if (info.isExpired()) {
            // The two-argument remove deletes only if the key still maps to this same record, so a
            // new ban stored for the player meanwhile is kept.
            banEntries.remove(uuid, info);
            saveData();
            return null;
        }
        return info;
    }

    public void banPlayer(OfflinePlayer target, String reason, long durationMillis, boolean shadow) {
        UUID uuid = target.getUniqueId();
        if (uuid == null) {
            return;
        }
        // Expiry is an absolute time in epoch milliseconds; a duration of 3,600,000 gives now plus
        // one hour. A duration of 0 gives expiry equal to now, which isExpired already treats as
        // expired.
        long expiresAt = System.currentTimeMillis() + durationMillis;
        String name = target.getName() != null ? target.getName() : "Unbekannt";
        // A new ban replaces any existing one for the same UUID.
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
     * A read-only view of the live map, not a copy: it reflects later changes and includes expired
     * records not yet removed.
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

    public String getBanKickMessage(UUID uuid) {
        BanInfo info = getBanInfo(uuid);
        if (info == null) {
            return "§cDu bist nicht gebannt.";
        }
        return "§cDu bist gebannt:\n§7" + info.reason + "\n§6Ablauf in: " + info.getRemainingTime();
    }

    public String getSessionLockMessage() {
        // Configured text is used only when the owner is PelbeRenSessionPlugin. Otherwise the
        // built-in text is returned.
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
         * Expiry is inclusive: at exactly expiresAt the ban no longer counts.
         */
        public boolean isExpired() {
            return System.currentTimeMillis() >= expiresAt;
        }

        public boolean isShadow() {
            return shadow;
        }

        public String getRemainingTime() {
            // Splits the remaining whole seconds into days, hours, minutes and seconds, leaving
            // out zero days, hours or minutes but always printing seconds. For example 90,061 s
            // gives 1d 1h 1m 1s, 3,605 s gives 1h 5s, and a past expiry is clamped to 0s.
            long seconds = Math.max(0, (expiresAt - System.currentTimeMillis()) / 1000);
            long days = seconds / 86400;
            seconds %= 86400;
            long hours = seconds / 3600;
            seconds %= 3600;
            long minutes = seconds / 60;
            seconds %= 60;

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
            builder.append(seconds).append("s");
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

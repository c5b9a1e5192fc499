/*
 * Tests the plug-in end to end. Each test gets a fresh server over a temporary folder, enables the
 * plug-in from the test class path and then checks what the server printed and what the managers
 * hold. Console lines go through run, which clears the captured output first, so that only the
 * reply to that one line is compared. Expected texts are built from the plug-in's own messages, so
 * the tests follow the message file and not fixed wording. Calling start again inside a test
 * builds a new server and plug-in over the same folder, which is how restarts and loading from
 * stored files are checked.
 */
package de.pelberen.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pelberen.session.manager.BanManager;
import de.pelberen.session.manager.MuteManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Drives the plug-in as the stand-in server enables it, through console lines where a server
 * owner or player would act, and through the plug-in's managers where another plug-in would.
 */
class PelbeRenSessionPluginTest {

    /**
     * JUnit gives each test a new empty folder. The data files are looked for under
     * plugins/PelbeRenSession/ inside it.
     */
    @TempDir
    File folder;

    /**
     * Collects everything the server prints. The print stream built on it flushes on each line, so
     * run can read it as soon as handle returns.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;
    private PelbeRenSessionPlugin plugin;

    @BeforeEach
    void start() throws Exception {
        // The server's constructor registers it for Bukkit's static calls, so uuid and every
        // player lookup in the plug-in go through this instance.
        server = new StandInServer(new PrintStream(output, true, StandardCharsets.UTF_8));
        // The plug-in is found through plugin.yml on the test class path. A second call gives a
        // fresh plug-in that reads what the previous one saved.
        plugin = (PelbeRenSessionPlugin) server.enable(getClass().getClassLoader(), folder);
    }

    /** What the server printed for one console line. */
    private String run(String line) {
        output.reset();
        server.handle(line);
        // strip drops the final line break, so a one-line reply compares equal to a bare message
        // text.
        return output.toString(StandardCharsets.UTF_8).strip();
    }

    private String message(String key) {
        return plugin.getMessage(key);
    }

    /**
     * An offline player's UUID is derived from the name alone, so the same name gives the same
     * UUID across restarts and threads.
     */
    private static UUID uuid(String name) {
        return Bukkit.getOfflinePlayer(name).getUniqueId();
    }

    private File dataFile(String name) {
        return new File(folder, "plugins/PelbeRenSession/" + name);
    }

    /**
     * Files.writeString needs the data folder to exist already. The plug-in reads the file only on
     * a later start.
     */
    private void store(String name, String yaml) throws IOException {
        Files.writeString(dataFile(name).toPath(), yaml);
    }

    @Test
    void startLoadsBothDataFilesFromTheDataFolder() throws Exception {
        store("custom-bans.yml", "session:\n  locked: true\n");
        store("mutes.yml", "mutes:\n  " + uuid("Alice") + ":\n    name: Alice\n");
        // The files are written after the first start, so a second start is needed for the plug-in
        // to load them.
        start();
        assertTrue(plugin.getBanManager().isSessionLocked());
        assertTrue(plugin.getMuteManager().isMuted(uuid("Alice")));
    }

    @Test
    void sessionLockUnlockUsageAndUnknownSubcommand() {
        assertEquals(message("session.lock"), run("session lock"));
        assertTrue(plugin.getBanManager().isSessionLocked());
        assertEquals(message("session.unlock"), run("session unlock"));
        assertFalse(plugin.getBanManager().isSessionLocked());
        assertEquals(message("usage.session"), run("session"));
        // An unknown subcommand name gets its own message, not the usage text.
        assertEquals(message("unknown.subcommand"), run("session kick"));
    }

    @Test
    void whitelistAddRemoveNotContainedAndUsage() {
        assertEquals(message("whitelist.added").replace("{player}", "Alice"), run("session whitelist add Alice"));
        assertTrue(plugin.getBanManager().isSessionWhitelisted(uuid("Alice")));
        assertEquals(message("whitelist.removed").replace("{player}", "Alice"), run("session whitelist remove Alice"));
        assertFalse(plugin.getBanManager().isSessionWhitelisted(uuid("Alice")));
        assertEquals(message("whitelist.not.contains"), run("session whitelist remove Alice"));
        // A missing player name and an action other than add or remove both give the whitelist
        // usage.
        assertEquals(message("usage.session.whitelist"), run("session whitelist add"));
        assertEquals(message("usage.session.whitelist"), run("session whitelist kick Alice"));
    }

    @Test
    void tabCompletesSubcommandsActionsAndOnlinePlayers() {
        // Alice must be online, since player names are completed only from the online players.
        run("login Alice");
        // The trailing space starts an empty last word, and an empty prefix matches every
        // subcommand.
        assertEquals("[lock, unlock, whitelist]", run("tab session "));
        assertEquals("[add, remove]", run("tab session whitelist "));
        assertEquals("[Alice]", run("tab session whitelist add A"));
        assertEquals("[]", run("tab session lock "));
    }

    @Test
    void banlistShowsNoneOrEachBanWithShadowMarker() {
        assertEquals(message("banlist.none"), run("banlist"));
        // 60_500 ms leaves half a second of margin. The listing shows 1m 0s as long as fewer than
        // 500 ms pass before it is printed, since 60.4 s gives one minute and zero whole seconds.
        plugin.getBanManager().banPlayer(Bukkit.getOfflinePlayer("Bob"), "Cheats", 60_500L, true);
        plugin.getBanManager().banPlayer(Bukkit.getOfflinePlayer("Carl"), "Spam", 60_500L, false);
        List<String> lines = run("banlist").lines().toList();
        String entry = message("banlist.entry").replace("{time}", "1m 0s");
        assertEquals(message("banlist.header"), lines.get(0));
        // The entries are compared as a set, so their order does not matter. Only Bob's shadow ban
        // carries the marker.
        assertEquals(Set.of(
                entry.replace("{player}", "Bob").replace("{reason}", "Cheats").replace("{shadow}", " §c[Shadow]"),
                entry.replace("{player}", "Carl").replace("{reason}", "Spam").replace("{shadow}", "")),
            Set.copyOf(lines.subList(1, lines.size())));
    }

    @Test
    void loginRefusesBannedPlayersEvenWhitelistedAndStrangersWhileLocked() {
        // Bob is both banned and whitelisted, which checks that the ban wins over the whitelist.
        plugin.getBanManager().banPlayer(Bukkit.getOfflinePlayer("Bob"), "Cheats", 60_500L, false);
        run("session whitelist add Bob");
        run("session whitelist add Alice");
        run("session lock");
        // This message is spelt out in full, so it also checks the reason and the time 1m 0s
        // derived from 60_500 ms.
        assertEquals("Bob was refused (KICK_BANNED): §cDu bist gebannt:\n§7Cheats\n§6Ablauf in: 1m 0s", run("login Bob"));
        // Carl is neither whitelisted nor banned, so the lock refuses him with the whitelist
        // result.
        assertEquals("Carl was refused (KICK_WHITELIST): " + message("session.lock.message"), run("login Carl"));
        assertEquals("Alice joined the game", run("login Alice"));
        run("session unlock");
        assertEquals("Carl joined the game", run("login Carl"));
    }

    @Test
    void loginsThatPruneExpiredBansWhileBansAreAddedLoseNothing() throws Exception {
        BanManager bans = plugin.getBanManager();
        for (int i = 0; i < 100; i++) {
            // With a duration of zero these bans have expired by the time the logins below look
            // them up.
            bans.banPlayer(Bukkit.getOfflinePlayer("Alt" + i), "Kurz", 0L, false);
        }
        // As on a server, pre-login runs on its own thread while the main thread bans.
        Thread logins = new Thread(() -> IntStream.range(0, 100).forEach(
            i -> Bukkit.getPluginManager().callEvent(new AsyncPlayerPreLoginEvent(uuid("Alt" + i)))));
        // From here the logins on the new thread and the bans on the main thread use the ban store
        // at the same time.
        logins.start();
        for (int i = 0; i < 100; i++) {
            bans.banPlayer(Bukkit.getOfflinePlayer("Neu" + i), "Cheats", 60_000L, false);
        }
        // join waits for all 100 logins before the bans are compared.
        logins.join();
        Set<UUID> banned = IntStream.range(0, 100).mapToObj(i -> uuid("Neu" + i)).collect(Collectors.toSet());
        // Exactly the 100 new bans must remain: every Alt ban is gone, and no Neu ban was lost to
        // the concurrent removals.
        assertEquals(banned, bans.getBanEntries().keySet());
        // A restart reloads from the file, so this checks that the saved data lost nothing either.
        start();
        assertEquals(banned, plugin.getBanManager().getBanEntries().keySet());
    }

    @Test
    void deathBansAndKicksPlayersButNotOperators() {
        // Olaf's operator status is looked up by UUID each time he is checked. He still has to log
        // in, because die only acts on online players.
        run("op Olaf");
        run("login Olaf");
        run("login Alice");
        // The server prints the death first, then the plug-in's death listener kicks Alice while
        // the same line is handled.
        assertEquals("Alice died\nAlice was kicked: " + message("deathban.kick"), run("die Alice"));
        BanManager.BanInfo ban = plugin.getBanManager().getBanInfo(uuid("Alice"));
        assertEquals(message("deathban.reason"), ban.getReason());
        assertEquals("29m 59s", ban.getRemainingTime());
        // Olaf dies as an operator, so there is no kick line and no ban.
        assertEquals("Olaf died", run("die Olaf"));
        assertFalse(plugin.getBanManager().isBanned(uuid("Olaf")));
    }

    @Test
    void restartKeepsLockWhitelistBansAndMutes() throws Exception {
        run("session lock");
        run("session whitelist add Alice");
        plugin.getBanManager().banPlayer(Bukkit.getOfflinePlayer("Bob"), "Cheats", 60_000L, true);
        plugin.getMuteManager().mutePlayer(Bukkit.getOfflinePlayer("Carl"));
        // Everything asserted after this restart must have been saved to the files and loaded back
        // from them.
        start();
        assertTrue(plugin.getBanManager().isSessionLocked());
        assertTrue(plugin.getBanManager().isSessionWhitelisted(uuid("Alice")));
        BanManager.BanInfo ban = plugin.getBanManager().getBanInfo(uuid("Bob"));
        assertEquals("Bob: Cheats", ban.getPlayerName() + ": " + ban.getReason());
        assertTrue(ban.isShadow());
        // The mute entry maps the UUID to the name stored with it.
        assertEquals(Map.of(uuid("Carl"), "Carl"), plugin.getMuteManager().getMutedEntries());
    }

    @Test
    void expiredBansAreDroppedOnLookupAndOnLoad() throws Exception {
        plugin.getBanManager().banPlayer(Bukkit.getOfflinePlayer("Bob"), "Kurz", 0L, false);
        assertFalse(plugin.getBanManager().isBanned(uuid("Bob")));
        // Dropping the expired ban on lookup must also remove Bob from the saved file, not only
        // from memory.
        assertFalse(Files.readString(dataFile("custom-bans.yml").toPath()).contains(uuid("Bob").toString()));

        // Carl's stored expiry is already past, so loading must leave him out.
        store("custom-bans.yml", "bans:\n  " + uuid("Carl") + ":\n    name: Carl\n    expires: 1\n");
        start();
        assertTrue(plugin.getBanManager().getBanEntries().isEmpty());
        // The file is read again only after a lock, a change expected to rewrite it, and Carl must
        // be missing from it.
        run("session lock");
        assertFalse(Files.readString(dataFile("custom-bans.yml").toPath()).contains(uuid("Carl").toString()));
    }

    @Test
    void loadingSkipsKeysThatAreNotUuids() throws Exception {
        // The kein-uuid keys in each section are not UUIDs. They must be skipped without stopping
        // the valid entries beside them from loading.
        store("custom-bans.yml", "session:\n  whitelist:\n    kein-uuid: true\n    " + uuid("Alice") + ": true\n"
            + "bans:\n  kein-uuid:\n    expires: 9999999999999\n  " + uuid("Bob") + ":\n    expires: 9999999999999\n");
        store("mutes.yml", "mutes:\n  kein-uuid: {}\n  " + uuid("Carl") + ": {}\n");
        start();
        assertTrue(plugin.getBanManager().isSessionWhitelisted(uuid("Alice")));
        assertEquals(Set.of(uuid("Bob")), plugin.getBanManager().getBanEntries().keySet());
        // Carl's mute stores no name, and Unbekannt is what such an entry is expected to load
        // with.
        assertEquals(Map.of(uuid("Carl"), "Unbekannt"), plugin.getMuteManager().getMutedEntries());
    }

    @Test
    void remainingTimeLeavesOutZeroUnitsButNotSeconds() {
        BanManager bans = plugin.getBanManager();
        // 90_061_500 ms is 86_400_000 + 3_600_000 + 60_000 + 1_000 + 500, which gives 1d 1h 1m 1s.
        // The extra 500 ms covers the time until the check.
        bans.banPlayer(Bukkit.getOfflinePlayer("Alice"), "Lang", 90_061_500L, false);
        // 3_605_500 ms is one hour, 5 seconds and 500 ms, so the zero days and minutes are left
        // out and "1h 5s" is expected.
        bans.banPlayer(Bukkit.getOfflinePlayer("Bob"), "Kurz", 3_605_500L, false);
        // A ban that already ended a second ago is still expected to show 0s, not an empty text.
        bans.banPlayer(Bukkit.getOfflinePlayer("Carl"), "Vorbei", -1_000L, false);
        assertEquals("1d 1h 1m 1s", bans.getBanInfo(uuid("Alice")).getRemainingTime());
        assertEquals("1h 5s", bans.getBanInfo(uuid("Bob")).getRemainingTime());
        assertEquals("0s", bans.getBanEntries().get(uuid("Carl")).getRemainingTime());
    }

    @Test
    void playersWithoutPermissionGetOnlyNoPermission() {
        run("login Bob");
        // Bob is online but not an operator, and on this server a player who is not an operator
        // has no permission. Both commands must answer only with no-permission in Bob's chat.
        assertEquals("[Bob] " + message("no-permission"), run("as Bob session lock"));
        assertFalse(plugin.getBanManager().isSessionLocked());
        assertEquals("[Bob] " + message("no-permission"), run("as Bob banlist"));
    }

    @Test
    void banCallsForOtherPlugins() {
        BanManager bans = plugin.getBanManager();
        OfflinePlayer bob = Bukkit.getOfflinePlayer("Bob");
        // These calls take an OfflinePlayer directly and need neither a command nor an online
        // player.
        bans.banPlayer(bob, "Cheats", 60_000L, true);
        assertTrue(bans.isBanned(bob.getUniqueId()));
        assertTrue(bans.getBanInfo(bob.getUniqueId()).isShadow());
        bans.unbanPlayer(bob);
        assertFalse(bans.isBanned(bob.getUniqueId()));
        // After an unban, getBanInfo gives null, not an empty entry.
        assertNull(bans.getBanInfo(bob.getUniqueId()));
    }

    @Test
    void muteStoreMutesAndUnmutes() {
        MuteManager mutes = plugin.getMuteManager();
        OfflinePlayer carl = Bukkit.getOfflinePlayer("Carl");
        mutes.mutePlayer(carl);
        assertTrue(mutes.isMuted(carl.getUniqueId()));
        assertEquals(Map.of(carl.getUniqueId(), "Carl"), mutes.getMutedEntries());
        mutes.unmutePlayer(carl);
        assertFalse(mutes.isMuted(carl.getUniqueId()));
        assertTrue(mutes.getMutedEntries().isEmpty());
    }
}

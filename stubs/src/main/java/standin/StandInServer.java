/*
 * Stand-in for a Bukkit server, not a real one: it loads one plug-in through its plugin.yml,
 * enables it, runs its commands, fires events at its listeners and keeps the online players.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {

    private static final Set<String> NAMED_VERBS = Set.of("login", "op", "as", "tab", "die");

    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Player> onlinePlayers = new LinkedHashMap<>();
    private final Set<UUID> operators = new HashSet<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private JavaPlugin plugin;

    /**
     * Starts the server with the plug-in jar named on the command line, else the first jar in
     * plugins/, and reads console lines from standard input until "stop" or its end.
     */
    public static void main(String[] args) throws Exception {
        File[] jars = args.length > 0 ? new File[] {new File(args[0])}
            : new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            System.err.println("No plug-in jar given or found in plugins/");
            return;
        }
        StandInServer server = new StandInServer(new PrintStream(System.out, true, StandardCharsets.UTF_8));
        server.enable(new URLClassLoader(new URL[] {jars[0].toURI().toURL()}, StandInServer.class.getClassLoader()),
            new File("."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (!line.isBlank()) {
                server.handle(line);
            }
        }
        server.plugin.onDisable();
        server.print("Server stopped");
    }

    /** Every message and event that the server reports is printed to out, one line each. */
    public StandInServer(PrintStream out) {
        this.out = out;
        // Bukkit's own setServer refuses to replace a server that is already set. This one
        // replaces it, so each new instance, as made on every test start, takes over Bukkit's
        // static calls.
        Bukkit.setServer(this);
    }

    /**
     * Reads plugin.yml through the loader, creates the main class it names and enables it with the
     * data folder plugins/&lt;name&gt;/ under the base folder.
     */
    public JavaPlugin enable(ClassLoader loader, File baseFolder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        ((Map<?, ?>) description.getOrDefault("commands", Map.of())).keySet()
            .forEach(command -> commands.put(String.valueOf(command), new PluginCommand()));
        plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader)
            .getDeclaredConstructor().newInstance();
        plugin.init(name, new File(baseFolder, "plugins/" + name), commands);
        plugin.onEnable();
        print(name + " enabled");
        return plugin;
    }

    /** Runs one console line; the README lists the lines it knows. */
    public void handle(String line) {
        String[] words = line.trim().split(" +");
        if (NAMED_VERBS.contains(words[0]) && words.length < (words[0].equals("as") ? 3 : 2)) {
            print("Missing arguments: " + line.trim());
            return;
        }
        switch (words[0]) {
            case "login":
                login(words[1]);
                break;
            case "op":
                operators.add(new OfflinePlayer(words[1]).getUniqueId());
                print(words[1] + " is now an operator");
                break;
            case "as":
                Player sender = onlinePlayer(words[1]);
                if (sender != null) {
                    dispatch(sender, Arrays.copyOfRange(words, 2, words.length));
                }
                break;
            case "tab":
                // The partial line keeps its trailing space, which starts an empty last word.
                print(String.valueOf(tabComplete(console, line.stripLeading().substring(4).split(" ", -1))));
                break;
            case "die":
                Player player = onlinePlayer(words[1]);
                if (player != null) {
                    print(player.getName() + " died");
                    pluginManager.callEvent(new PlayerDeathEvent(player));
                }
                break;
            default:
                dispatch(console, words);
        }
    }

    private void login(String name) {
        // Bukkit fires this event off the main thread. Here it runs on whatever thread handles the
        // line, before any Player object for the name exists.
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(new OfflinePlayer(name).getUniqueId());
        pluginManager.callEvent(event);
        if (event.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            onlinePlayers.put(name, new Player(name, this));
            print(name + " joined the game");
        } else {
            print(name + " was refused (" + event.getLoginResult() + "): " + event.getKickMessage());
        }
    }

    private Player onlinePlayer(String name) {
        Player player = onlinePlayers.get(name);
        if (player == null) {
            print(name + " is not online");
        }
        return player;
    }

    private void dispatch(CommandSender sender, String[] words) {
        PluginCommand command = commands.get(words[0]);
        if (command == null) {
            print("Unknown command: " + words[0]);
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private List<String> tabComplete(CommandSender sender, String[] words) {
        PluginCommand command = commands.get(words[0]);
        return command == null ? Collections.emptyList()
            : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** The online player of that name, else an offline one with that name. */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = onlinePlayers.get(name);
        return player != null ? player : new OfflinePlayer(name);
    }

    public Collection<Player> getOnlinePlayers() {
        return Collections.unmodifiableCollection(onlinePlayers.values());
    }

    public boolean isOperator(UUID uuid) {
        return operators.contains(uuid);
    }

    public void kick(Player player, String message) {
        // Bukkit fires a kick event that may cancel the kick, then a quit event. This only drops
        // the player from the online map and prints the line.
        onlinePlayers.remove(player.getName());
        print(player.getName() + " was kicked: " + message);
    }

    public void print(String line) {
        out.println(line);
    }
}

// Stand-in of the Bukkit server (stubs/): loads the jars in plugins/ and reads console lines; not the real server.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

	final Map<String, Player> players = new LinkedHashMap<>();
	final BanList bans = new BanList();
	private final PluginManager pluginManager = new PluginManager();
	private final Set<String> operators = new HashSet<>();
	private final Map<String, JavaPlugin> commands = new HashMap<>();
	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final CommandSender console = new CommandSender() {
		public void sendMessage(String message) {
			System.out.println(message);
		}

		public boolean hasPermission(Permission permission) {
			return true;
		}
	};

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public static void main(String[] args) throws Exception {
		Logger root = Logger.getLogger("");
		Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
		root.addHandler(new Handler() {
			public void publish(LogRecord record) {
				String name = record.getLoggerName();
				System.out.println((name.isEmpty() ? "" : "[" + name + "] ") + record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		Server server = Bukkit.server = new Server();
		new File("plugins").mkdirs();
		for (File jar : new File("plugins").listFiles((folder, file) -> file.endsWith(".jar"))) {
			server.load(jar);
		}
		server.plugins.forEach(plugin -> plugin.setEnabled(true));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
			try {
				if (!line.isBlank()) {
					server.run(line.trim().split("\\s+"));
				}
			} catch (Exception e) {
				System.out.println("Error: " + e);
			}
		}
		server.plugins.forEach(server.pluginManager::disablePlugin);
	}

	@SuppressWarnings("unchecked")
	private void load(File jar) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
		Map<String, Object> description;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init((String) description.get("name"));
		plugins.add(plugin);
		Map<String, Object> declared = (Map<String, Object>) description.getOrDefault("commands", Map.of());
		declared.keySet().forEach(label -> commands.put(label.toLowerCase(), plugin));
	}

	private void run(String[] words) throws Exception {
		switch (words[0]) {
		case "connect" -> {
			Player player = new Player(words[1]);
			player.setOp(operators.contains(words[1]));
			PlayerLoginEvent login = new PlayerLoginEvent(player, InetAddress.getByName(words[2]));
			pluginManager.callEvent(login);
			if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
				System.out.println(words[1] + " was kicked: " + login.getMessage());
				return;
			}
			players.put(words[1], player);
			PlayerJoinEvent join = new PlayerJoinEvent(player, words[1] + " joined the game");
			pluginManager.callEvent(join);
			print(join.getMessage());
		}
		case "disconnect" -> {
			PlayerQuitEvent quit = new PlayerQuitEvent(online(words[1]), words[1] + " left the game");
			pluginManager.callEvent(quit);
			players.remove(words[1]);
			print(quit.getMessage());
		}
		case "op" -> {
			operators.add(words[1]);
			if (players.containsKey(words[1])) {
				players.get(words[1]).setOp(true);
			}
			System.out.println("Made " + words[1] + " a server operator");
		}
		case "as" -> dispatch(online(words[1]), Arrays.copyOfRange(words, 2, words.length));
		case "banlist" -> {
			System.out.println("There are " + bans.entries.size() + " IP ban(s):");
			bans.entries.forEach((address, ban) -> System.out.println(address + " (" + ban + ")"));
		}
		default -> dispatch(console, words);
		}
	}

	private Player online(String name) {
		if (!players.containsKey(name)) {
			throw new IllegalArgumentException(name + " is not online");
		}
		return players.get(name);
	}

	private void dispatch(CommandSender sender, String[] words) {
		String label = words[0].toLowerCase();
		JavaPlugin plugin = commands.get(label);
		if (plugin == null) {
			sender.sendMessage("Unknown command");
			return;
		}
		// No permission that plugin.yml declares for the command is checked, and the result of
		// onCommand is ignored; Bukkit tests that permission first and, on false, sends the sender
		// the usage given in plugin.yml.
		plugin.onCommand(sender, new Command(label), words[0], Arrays.copyOfRange(words, 1, words.length));
	}

	private static void print(String message) {
		if (message != null && !message.isEmpty()) {
			System.out.println(message);
		}
	}
}

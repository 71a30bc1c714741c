// Stand-in of the Bukkit server API (stubs/), to build and run the plugin here: only what it calls.
package org.bukkit;

import java.util.Collection;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {

	static Server server;

	public static Server getServer() {
		return server;
	}

	public static PluginManager getPluginManager() {
		return server.getPluginManager();
	}

	public static Collection<Player> getOnlinePlayers() {
		return server.players.values();
	}

	public static Logger getLogger() {
		return Logger.getLogger("");
	}

	public static BanList getBanList(BanList.Type type) {
		return server.bans;
	}
}

// Stand-in of the Bukkit server API (stubs/), to build and run the plugin here: only what it calls.
package org.bukkit.event.player;

import java.net.InetAddress;

import org.bukkit.entity.Player;

public class PlayerLoginEvent extends PlayerEvent {

	public enum Result { ALLOWED, KICK_BANNED, KICK_OTHER }

	private final InetAddress address;
	private Result result = Result.ALLOWED;

	public PlayerLoginEvent(Player player, InetAddress address) {
		super(player, "");
		this.address = address;
	}

	public InetAddress getAddress() {
		return address;
	}

	public Result getResult() {
		return result;
	}

	public void disallow(Result result, String message) {
		this.result = result;
		this.message = message;
	}
}

// Stand-in of the Bukkit server API (stubs/), to build and run the plugin here: only what it calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerEvent {

	private final Player player;
	// The join, quit or kick message that the server prints; none when empty
	protected String message;

	public PlayerEvent(Player player, String message) {
		this.player = player;
		this.message = message;
	}

	public Player getPlayer() {
		return player;
	}

	public String getMessage() {
		return message;
	}
}

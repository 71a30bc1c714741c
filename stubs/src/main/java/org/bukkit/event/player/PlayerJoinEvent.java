// Stand-in of the Bukkit server API (stubs/), to build and run the plugin here: only what it calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {

	public PlayerJoinEvent(Player player, String joinMessage) {
		super(player, joinMessage);
	}

	public void setJoinMessage(String joinMessage) {
		message = joinMessage;
	}
}

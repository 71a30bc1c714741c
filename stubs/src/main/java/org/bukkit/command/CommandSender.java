// Stand-in of the Bukkit server API (stubs/), to build and run the plugin here: only what it calls.
package org.bukkit.command;

import org.bukkit.permissions.Permission;

public interface CommandSender {

	void sendMessage(String message);

	boolean hasPermission(Permission permission);
}

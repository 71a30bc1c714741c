// Stand-in of the Bukkit server API (stubs/), to build and run the plugin here: only what it calls.
package org.bukkit.permissions;

// Granted to operators only (the default of a new permission), so the name decides nothing here.
public class Permission {

	public Permission(String name) {
	}
}

// Stand-in of the Bukkit server API (stubs/), to build and run the plugin here: only what it calls.
package org.bukkit;

public enum ChatColor {
	GREEN('a'), RED('c'), GOLD('6');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00A7" + code;
	}
}

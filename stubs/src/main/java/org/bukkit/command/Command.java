// Stand-in of the Bukkit server API (stubs/), to build and run the plugin here: only what it calls.
package org.bukkit.command;

public class Command {

	private final String name;

	public Command(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}

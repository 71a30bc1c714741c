// Stand-in of the Bukkit server API (stubs/), to build and run the plugin here: only what it calls.
package org.bukkit;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class BanList {

	public enum Type { IP }

	final Map<String, String> entries = new LinkedHashMap<>();

	public void addBan(String target, String reason, Date expires, String source) {
		entries.put(target, "reason: " + reason + ", source: " + source);
	}
}

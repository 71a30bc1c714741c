// Stand-in of the Bukkit server API (stubs/), to build and run the plugin here: only what it calls.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;

public class FileConfiguration {

	private final Map<String, Object> values = new LinkedHashMap<>();

	public FileConfiguration(Map<String, Object> defaults, Map<String, Object> saved) {
		values.putAll(defaults);
		values.putAll(saved);
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(values.get(path));
	}

	public String getString(String path) {
		Object value = values.get(path);
		return value == null ? null : value.toString();
	}

	public void set(String path, Object value) {
		values.put(path, value);
	}
}

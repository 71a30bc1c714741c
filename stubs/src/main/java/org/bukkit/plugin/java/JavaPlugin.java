// Stand-in of the Bukkit server API (stubs/), to build and run the plugin here: only what it calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

// The plugin's data folder is plugins/<name>/, and its defaults are the config.yml in its jar.
public class JavaPlugin {

	private String name;
	private File configFile;
	private FileConfiguration config;
	private boolean enabled;

	private static Map<String, Object> read(InputStream in) {
		try (in) {
			return new Yaml().load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// The host hands on the name that plugin.yml gives, before it enables the plugin.
	public final void init(String name) {
		this.name = name;
		this.configFile = new File("plugins/" + name, "config.yml");
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	// Calls onEnable or onDisable when the state changes, and nothing else.
	public final void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			if (enabled) {
				onEnable();
			} else {
				onDisable();
			}
		}
	}

	public Logger getLogger() {
		return Logger.getLogger(name);
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	public void saveDefaultConfig() {
		if (!configFile.exists()) {
			try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
				configFile.getParentFile().mkdirs();
				Files.copy(in, configFile.toPath());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public void saveConfig() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		configFile.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(configFile)) {
			new Yaml(options).dump(getConfig().getValues(), out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void reloadConfig() {
		Map<String, Object> defaults = read(getClass().getClassLoader().getResourceAsStream("config.yml"));
		try {
			config = new FileConfiguration(defaults, configFile.exists() ? read(new FileInputStream(configFile)) : Map.of());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}

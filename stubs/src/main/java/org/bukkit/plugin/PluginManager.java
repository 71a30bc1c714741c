// Stand-in of the Bukkit server API (stubs/), to build and run the plugin here: only what it calls.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

	private record Handler(EventPriority priority, Listener listener, Method method) {
	}

	private final List<Handler> handlers = new ArrayList<>();

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			EventHandler marked = method.getAnnotation(EventHandler.class);
			if (marked != null) {
				handlers.add(new Handler(marked.priority(), listener, method));
			}
		}
		handlers.sort(Comparator.comparing(Handler::priority));
	}

	public void callEvent(Object event) throws Exception {
		for (Handler handler : handlers) {
			if (handler.method.getParameterTypes()[0].isInstance(event)) {
				// A throwing handler ends the loop and its exception reaches the caller; Bukkit
				// logs it and goes on.
				handler.method.invoke(handler.listener, event);
			}
		}
	}

	public void disablePlugin(JavaPlugin plugin) {
		plugin.setEnabled(false);
	}
}

/*
 * Stand-in for Paper's API and server, written for this project: loads the plug-in that plugin.yml
 * on the class path names, enables and disables it, and dispatches events to the @EventHandler
 * methods of registered listeners, inherited ones included, from LOWEST to MONITOR.
 */
package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
    private final Server server;
    private final List<Handler> handlers = new ArrayList<>();
    private final Set<Plugin> enabled = new HashSet<>();

    public PluginManager(Server server) { this.server = server; }

    /** Creates the class that plugin.yml's main names and gives it its name and data folder. */
    public Plugin loadPlugin() {
        // Reads plugin.yml from the class path, where Paper's loadPlugin takes the plugin's jar
        // file as its argument.
        try (InputStream descriptor = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (descriptor == null) throw new IllegalStateException("No plugin.yml on the class path");
            final Map<String, Object> values = new Yaml().load(descriptor);
            final String name = (String) values.get("name");
            final JavaPlugin plugin = (JavaPlugin) Class.forName((String) values.get("main"))
                    .getDeclaredConstructor().newInstance();
            plugin.init(server, name, new File(server.getPluginsFolder(), name), Logger.getLogger(name));
            return plugin;
        } catch (IOException | ReflectiveOperationException failure) {
            throw new IllegalStateException("Could not load the plugin", failure);
        }
    }

    public void enablePlugin(Plugin plugin) {
        if (enabled.add(plugin)) plugin.onEnable();
    }

    /** Calls onDisable, cancels the plugin's tasks and forgets its listeners. */
    public void disablePlugin(Plugin plugin) {
        // The plugin's message channels stay registered here; Paper's disablePlugin also
        // unregisters them.
        if (!enabled.remove(plugin)) return;
        plugin.onDisable();
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin == plugin);
    }

    /**
     * Accepts a plugin that is not enabled; Paper throws IllegalPluginAccessException then.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> type = listener.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                final EventHandler annotation = method.getAnnotation(EventHandler.class);
                if (annotation == null || method.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, annotation));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation.priority()));
    }

    /** A handler's RuntimeException reaches the caller. */
    public void callEvent(Event event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)
                    || handler.annotation.ignoreCancelled() && event.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException failure) {
                // A handler's exception reaches the caller here; Paper logs it and runs the
                // remaining handlers.
                if (failure.getCause() instanceof RuntimeException) throw (RuntimeException) failure.getCause();
                throw new IllegalStateException(failure.getCause());
            } catch (IllegalAccessException failure) {
                throw new IllegalStateException(failure);
            }
        }
    }

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {
    }
}

// Stand-in for Paper 1.20.4's org.bukkit.plugin.PluginManager: only the members DeliverySystem and the stand-in call.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    Plugin getPlugin(String name);

    void callEvent(Event event) throws IllegalStateException;

    void registerEvents(Listener listener, Plugin plugin);

    void disablePlugin(Plugin plugin);
}

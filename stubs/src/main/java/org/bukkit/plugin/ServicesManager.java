// Stand-in for Paper 1.20.4's org.bukkit.plugin.ServicesManager: only the members DeliverySystem calls.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    <T> T load(Class<T> service);
}

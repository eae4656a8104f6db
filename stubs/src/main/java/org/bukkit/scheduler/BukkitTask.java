// Stand-in for Paper 1.20.4's org.bukkit.scheduler.BukkitTask: only the members DeliverySystem calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}

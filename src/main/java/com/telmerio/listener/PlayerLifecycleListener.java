/*
 * Ties per-player mission state to the player's session: join starts an asynchronous load of the
 * player's data, and quit clears notifications and then unloads the player. Death may fail the
 * active mission depending on config flags, which are read at event time rather than cached. When
 * the mission fails, delivery packages can also be stripped from the death drops.
 */
package com.telmerio.listener;

import com.telmerio.manager.MissionManager;
import com.telmerio.manager.NotificationManager;
import com.telmerio.manager.PackageManager;
import com.telmerio.model.DeliveryMission;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.Plugin;

/**
 * Manages player lifecycle: join (preload data), quit (cleanup) and
 * death (apply fail-on-death policy).
 */
public final class PlayerLifecycleListener implements Listener {

    private final Plugin plugin;
    private final MissionManager missionManager;
    private final NotificationManager notificationManager;
    private final PackageManager packageManager;

    public PlayerLifecycleListener(Plugin plugin,
                                    MissionManager missionManager,
                                    NotificationManager notificationManager,
                                    PackageManager packageManager) {
        this.plugin = plugin;
        this.missionManager = missionManager;
        this.notificationManager = notificationManager;
        this.packageManager = packageManager;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        missionManager.loadPlayerDataAsync(id, null);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // cleanup takes the Player object, while unloadPlayer only needs the UUID.
        notificationManager.cleanup(event.getPlayer());
        missionManager.unloadPlayer(id);
    }

    /**
     * MONITOR priority runs after lower priorities, so drop changes made by other listeners are
     * already in the list when packages are removed here.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        DeliveryMission active = missionManager.getActiveMission(player.getUniqueId());
        if (active == null) return;

        boolean failOnDeath = plugin.getConfig().getBoolean("missions.fail-on-death", true);
        boolean fragileAlways = plugin.getConfig().getBoolean("missions.fragile-fails-on-any-death", true);

        // With fail-on-death true, every death fails the mission; with it false and fragile flag
        // true, only a FRAGILE mission fails, e.g. a FRAGILE mission fails while any other type
        // survives; the type is compared by enum name.
        boolean shouldFail = failOnDeath || (fragileAlways && active.getType().name().equals("FRAGILE"));
        if (shouldFail) {
            // Unless configured to keep it, the package is removed from the drops
            // since the mission failed.
            boolean keepOnDeath = plugin.getConfig().getBoolean("missions.keep-inventory-package-on-death", false);
            if (!keepOnDeath) {
                // Removes every drop stack that isDeliveryPackage accepts; with
                // keep-inventory-package-on-death true the drops are left as they are.
                event.getDrops().removeIf(packageManager::isDeliveryPackage);
            }
            missionManager.forceFailActiveMission(player,
                    "&cSei morto: la missione di consegna attiva è fallita e il pacco è andato perduto.");
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onChunkUnload(ChunkUnloadEvent event) {
    }
}

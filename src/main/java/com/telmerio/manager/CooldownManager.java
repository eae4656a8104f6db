/*
 * Computes and checks per-player mission cooldowns: applyCooldown stores an absolute expiry time
 * on the player data from the configured seconds, and the checks delegate to that data, with a
 * permission that skips the check.
 */
package com.telmerio.manager;

import com.telmerio.model.PlayerCourierData;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Manages per-player mission cooldowns.
 */
public final class CooldownManager {

    private final Plugin plugin;

    public CooldownManager(Plugin plugin) {
        this.plugin = plugin;
    }

    public int getCooldownSeconds() {
        return plugin.getConfig().getInt("missions.cooldown-seconds", 60);
    }

    public void applyCooldown(PlayerCourierData data) {
        // The 1000L literal makes the product a long, e.g. the default 60 seconds becomes 60000
        // ms.
        long ms = getCooldownSeconds() * 1000L;
        data.setCooldownExpiresAt(System.currentTimeMillis() + ms);
    }

    public boolean isOnCooldown(Player player, PlayerCourierData data) {
        // The bypass affects only this check; getRemainingSeconds still reports the stored time.
        if (player.hasPermission("deliverysystem.bypass.cooldown")) return false;
        return data.isOnCooldown();
    }

    public long getRemainingSeconds(PlayerCourierData data) {
        return data.getCooldownRemainingSeconds();
    }
}

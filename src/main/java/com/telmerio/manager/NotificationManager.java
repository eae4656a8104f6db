/*
 * Sends per-player feedback through the Bukkit server: colored action-bar and title messages,
 * configured sounds, and a boss bar that shows a delivery timer. The action-bar, boss-bar and
 * title methods each first read a boolean config flag that defaults to enabled, and return
 * silently when it is off. Boss bars are kept in a map keyed by player UUID. A bar is created on
 * the first timer update and reused on later updates. It stays in the map until clearBossBar or
 * cleanup removes it and detaches its viewers.
 */
package com.telmerio.manager;

import com.telmerio.util.MessageUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Gestisce notifiche al giocatore: action bar timer, boss bar timer, title on
 * accept, mission completed.
 */
public final class NotificationManager {
    private final Plugin plugin;
    /**
     * One bar per player UUID. Entries are removed only by clearBossBar, so a bar outlives the
     * timer until that method is called.
     */
    private final Map<UUID, BossBar> activeBossBars = new HashMap<>();

    public NotificationManager(Plugin plugin) {
        this.plugin = plugin;
    }

    public void sendActionBarTimer(Player player, String text) {
        if (!plugin.getConfig().getBoolean("notifications.action-bar-timer", true)) {
            return;
        }
        player.sendActionBar(MessageUtil.color(text));
    }

    /**
     * Aggiorna / crea la boss bar dedicata al timer della consegna.
     */
    public void updateBossBarTimer(Player player, String title, double progress) {
        if (!plugin.getConfig().getBoolean("notifications.boss-bar-timer", true)) {
            return;
        }
        // The title given at creation is only for a new bar; the setTitle below is what refreshes
        // the title on every later update of a reused bar.
        BossBar bar = activeBossBars.computeIfAbsent(player.getUniqueId(),
                uuid -> plugin.getServer().createBossBar(MessageUtil.color(title),
                        BarColor.BLUE, BarStyle.SOLID));
        bar.setTitle(MessageUtil.color(title));
        // Bukkit only accepts progress from 0.0 to 1.0, so the value is clamped first: 1.3 becomes
        // 1.0 and -0.2 becomes 0.0.
        bar.setProgress(Math.max(0.0, Math.min(1.0, progress)));
        // Updates can come repeatedly, so the player is added only when not already a viewer.
        if (!bar.getPlayers().contains(player)) {
            bar.addPlayer(player);
        }
    }

    public void clearBossBar(Player player) {
        BossBar bar = activeBossBars.remove(player.getUniqueId());
        if (bar != null) {
            // Detaching every viewer makes the bar disappear from screen once it has been dropped
            // from the map.
            bar.removeAll();
        }
    }

    public void titleOnAccept(Player player, String main, String sub) {
        if (!plugin.getConfig().getBoolean("notifications.title-on-accept", true)) {
            return;
        }
        // Timings are in ticks: 10 fade-in, 40 stay and 10 fade-out make 60 ticks, about 3 seconds
        // at 20 ticks per second.
        player.sendTitle(MessageUtil.color(main), MessageUtil.color(sub), 10, 40, 10);
    }

    public void titleOnComplete(Player player, String main, String sub) {
        if (!plugin.getConfig().getBoolean("notifications.title-on-complete", true)) {
            return;
        }
        // Same fades as on accept, but with a 60-tick stay, so the title shows for about 4 seconds
        // in total.
        player.sendTitle(MessageUtil.color(main), MessageUtil.color(sub), 10, 60, 10);
    }

    public void playSound(Player player, String configPath) {
        // The config value is used as a sound name. A missing or empty value means no sound, with
        // no flag check beyond that.
        String soundName = plugin.getConfig().getString(configPath);
        if (soundName == null || soundName.isEmpty()) {
            return;
        }
        try {
            // The name is upper-cased before the enum lookup, so "entity_player_levelup" matches
            // too. An unknown name throws IllegalArgumentException, which the catch below
            // swallows. Playback uses volume 1 and pitch 1.
            Sound sound = Sound.valueOf(soundName.toUpperCase());
            player.playSound(player.getLocation(), sound, 1f, 1f);
        } catch (IllegalArgumentException ignored) {
            // suono non valido: ignorato
        }
    }

    public void cleanup(Player player) {
        // Only the boss bar holds per-player state here, so clearing it is all the cleanup needed.
        clearBossBar(player);
    }
}

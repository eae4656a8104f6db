/*
 * Turns experience into levels along a linear cost curve and maps levels to configured titles. The
 * curve parameters and title table are cached in fields by reload, which the constructor runs once
 * and which must run again after the config changes. applyExperience adds the amount and then
 * spends it one level at a time until the player runs short or reaches maxLevel.
 */
package com.telmerio.manager;

import com.telmerio.model.PlayerCourierData;

import java.util.Map;
import java.util.TreeMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * Handles experience, levels and titles.
 */
public final class LevelManager {

    private final Plugin plugin;
    /**
     * Keys are the minimum level for each title, so floorEntry picks the highest threshold not
     * above a given level.
     */
    private final TreeMap<Integer, String> titles = new TreeMap<>();

    private int baseExpRequired;
    private int expIncrementPerLevel;
    private int maxLevel;

    public LevelManager(Plugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        baseExpRequired = plugin.getConfig().getInt("levels.base-exp-required", 100);
        expIncrementPerLevel = plugin.getConfig().getInt("levels.exp-increment-per-level", 50);
        maxLevel = plugin.getConfig().getInt("levels.max-level", 100);
        titles.clear();
        ConfigurationSection tSection = plugin.getConfig().getConfigurationSection("levels.titles");
        if (tSection != null) {
            for (String key : tSection.getKeys(false)) {
                try {
                    int level = Integer.parseInt(key);
                    titles.put(level, tSection.getString(key));
                } catch (NumberFormatException ignored) { }
            }
        }
        // Guarantees at least one title from level 1 upward.
        if (titles.isEmpty()) {
            titles.put(1, "Corriere");
        }
    }

    public long experienceRequiredForLevel(int level) {
        // Cost to go from level to level + 1; with defaults, level 1 needs 100 + 50 = 150 and
        // level 2 needs 200; the long cast keeps the product from overflowing int.
        return baseExpRequired + (long) level * expIncrementPerLevel;
    }

    /**
     * Returns the number of levels gained (0 if no level up).
     */
    public int applyExperience(PlayerCourierData data, long amount) {
        // Zero or negative amounts change nothing and report no levels.
        if (amount <= 0) return 0;
        data.addExperience(amount);
        int gained = 0;
        // Several levels can be gained at once, e.g. level 1 with 0 exp gaining 400: spend 150 to
        // reach level 2 (250 left), spend 200 to reach 3 (50 left), 250 is needed next so it stops
        // and returns 2.
        while (data.getLevel() < maxLevel) {
            long required = experienceRequiredForLevel(data.getLevel());
            if (data.getExperience() >= required) {
                data.setExperience(data.getExperience() - required);
                data.setLevel(data.getLevel() + 1);
                gained++;
            } else {
                break;
            }
        }
        // At max level, leftover experience is capped at the cost computed for maxLevel so it
        // cannot keep growing.
        if (data.getLevel() >= maxLevel) {
            data.setExperience(Math.min(data.getExperience(),
                experienceRequiredForLevel(maxLevel)));
        }
        return gained;
    }

    public String titleFor(int level) {
        Map.Entry<Integer, String> e = titles.floorEntry(level);
        // A level below the lowest key, e.g. level 0 when titles start at 1, falls back to
        // "Corriere".
        return e != null ? e.getValue() : "Corriere";
    }

    public int getMaxLevel() {
        return maxLevel;
    }
}

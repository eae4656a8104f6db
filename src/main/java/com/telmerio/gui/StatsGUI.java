/*
 * Opens a 27-slot view that sums up one player's courier stats from a PlayerCourierData. The level
 * line combines the data with LevelManager's title and experience requirement. The other items
 * show completed, cancelled and failed delivery counts and total earnings. Items sit in slots 11,
 * 13 and 15 of the middle row and in slots 20 and 24 of the bottom row.
 */
package com.telmerio.gui;

import com.telmerio.manager.LevelManager;
import com.telmerio.model.PlayerCourierData;
import com.telmerio.util.ItemBuilder;
import com.telmerio.util.MessageUtil;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

public final class StatsGUI
{
    private final Plugin plugin;
    private final LevelManager levelManager;

    public StatsGUI(Plugin plugin, LevelManager levelManager)
    {
        this.plugin = plugin;
        this.levelManager = levelManager;
    }

    public void open(Player player, PlayerCourierData data)
    {
        String title = MessageUtil.color(plugin.getConfig().getString("gui.stats-title", "&8Le Tue Statistiche"));
        GUIHolder holder = new GUIHolder(GUIHolder.Type.STATS, player.getUniqueId());
        Inventory inventory = plugin.getServer().createInventory(holder, 27, title);
        holder.setInventory(inventory);

        // The lore shows current experience over LevelManager's requirement for the current level,
        // as experience/required.
        long required = levelManager.experienceRequiredForLevel(data.getLevel());
        inventory.setItem(11, new ItemBuilder(Material.EXPERIENCE_BOTTLE)
                .name("&b&lLivello " + data.getLevel() + " &7- " + levelManager.titleFor(data.getLevel()))
                .lore(List.of("&7Esperienza: &f" + data.getExperience() + "/" + required))
                .glow()
                .build());

        inventory.setItem(13, new ItemBuilder(Material.EMERALD)
                .name("&a&lConsegne Completate")
                .lore(List.of("&f" + data.getCompletedDeliveries()))
                .build());

        // Earnings use two decimals in the default locale, so the decimal separator may be a
        // comma.
        inventory.setItem(15, new ItemBuilder(Material.GOLD_INGOT)
                .name("&6&lTotale Guadagnato")
                .lore(List.of("&f" + String.format("%.2f", data.getTotalMoneyEarned())))
                .build());

        inventory.setItem(20, new ItemBuilder(Material.YELLOW_DYE)
                .name("&e&lConsegne Annullate")
                .lore(List.of("&f" + data.getCancelledDeliveries()))
                .build());

        // A single counter, getFailedDeliveries, fills this item, although its name also covers
        // expired deliveries.
        inventory.setItem(24, new ItemBuilder(Material.RED_DYE)
                .name("&c&lConsegne Fallite/Scadute")
                .lore(List.of("&f" + data.getFailedDeliveries()))
                .build());

        player.openInventory(inventory);
    }
}

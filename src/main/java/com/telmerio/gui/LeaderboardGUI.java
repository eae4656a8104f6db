/*
 * Opens a 54-slot leaderboard view from a ranking list, taking its order as rank order. Each of
 * the first 45 entries becomes an item whose lore shows level, completed deliveries and total
 * earnings. Ranks 1–3 get gold, iron and copper blocks, and the rest get player heads. The
 * inventory is bound to a GUIHolder tagged LEADERBOARD with the viewer's UUID.
 */
package com.telmerio.gui;

import com.telmerio.model.PlayerCourierData;
import com.telmerio.util.ItemBuilder;
import com.telmerio.util.MessageUtil;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

public final class LeaderboardGUI
{
    private final Plugin plugin;

    public LeaderboardGUI(Plugin plugin)
    {
        this.plugin = plugin;
    }

    public void open(Player player, List<PlayerCourierData> ranking)
    {
        String title = MessageUtil.color(plugin.getConfig().getString("gui.leaderboard-title", "&8Classifica Corrieri"));
        GUIHolder holder = new GUIHolder(GUIHolder.Type.LEADERBOARD, player.getUniqueId());
        Inventory inventory = plugin.getServer().createInventory(holder, 54, title);
        holder.setInventory(inventory);

        // An empty ranking shows one barrier in the centre slot and returns before the loop.
        if (ranking.isEmpty())
        {
            inventory.setItem(22, new ItemBuilder(Material.BARRIER).name("&cNessun dato disponibile").build());
            player.openInventory(inventory);
            return;
        }

        int slot = 0;
        int rank = 1;
        for (PlayerCourierData data : ranking)
        {
            // Only slots 0–44 are filled, so entries after the 45th are not listed.
            if (slot >= 45)
            {
                break;
            }
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(data.getPlayerId());
            // When the server has no name for the UUID, the first 8 characters of its string form
            // are shown instead.
            String name = offlinePlayer.getName() != null ? offlinePlayer.getName() : data.getPlayerId().toString().substring(0, 8);
            Material material = switch (rank)
            {
                case 1 -> Material.GOLD_BLOCK;
                case 2 -> Material.IRON_BLOCK;
                case 3 -> Material.COPPER_BLOCK;
                default -> Material.PLAYER_HEAD;
            };
            inventory.setItem(slot, new ItemBuilder(material)
                    .name("&e#" + rank + " &f" + name)
                    .lore(List.of(
                            "&7Livello: &b" + data.getLevel(),
                            "&7Consegne completate: &a" + data.getCompletedDeliveries(),
                            "&7Totale guadagnato: &6" + String.format("%.2f", data.getTotalMoneyEarned())
                    ))
                    .build());
            slot++;
            rank++;
        }

        player.openInventory(inventory);
    }
}

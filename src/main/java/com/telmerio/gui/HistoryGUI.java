/*
 * Builds and opens a 54-slot chest view of a player's delivery history. open binds the new
 * inventory to a GUIHolder tagged HISTORY with the player's UUID and the page. It fills slots from
 * 0 with one dye item per entry, coloured by final status, and puts a close barrier at slot 49.
 * statusLabel supplies the coloured status text in each item name.
 */
package com.telmerio.gui;

import com.telmerio.model.DeliveryHistoryEntry;
import com.telmerio.model.MissionStatus;
import com.telmerio.util.ItemBuilder;
import com.telmerio.util.MessageUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

public final class HistoryGUI
{
    private final Plugin plugin;
    /**
     * Formats entry timestamps, read as epoch milliseconds, as day/month/year hours:minutes in the
     * JVM's default time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    public HistoryGUI(Plugin plugin)
    {
        this.plugin = plugin;
    }

    public void open(Player player, List<DeliveryHistoryEntry> entries, int page)
    {
        String title = MessageUtil.color(plugin.getConfig().getString("gui.history-title", "&8Cronologia Consegne"));
        GUIHolder holder = new GUIHolder(GUIHolder.Type.HISTORY, player.getUniqueId());
        // The zero-based page is shown one-based, so page 0 gets the title suffix " - 1".
        Inventory inventory = plugin.getServer().createInventory(holder, 54, title + " - " + (page + 1));
        holder.setInventory(inventory);
        holder.setPage(page);

        // An empty list still gets the close button and is opened; the barrier goes in the centre
        // slot.
        if (entries.isEmpty())
        {
            inventory.setItem(22, new ItemBuilder(Material.BARRIER).name("&cNessuna consegna in cronologia").build());
        }

        int slot = 0;
        for (DeliveryHistoryEntry entry : entries)
        {
            // Only slots 0–44 hold entries, so any entry past the 45th is dropped; the page does
            // not change which entries are shown.
            if (slot >= 45)
            {
                break;
            }

            Material material = switch (entry.getFinalStatus())
            {
                case COMPLETED -> Material.LIME_DYE;
                case CANCELLED -> Material.YELLOW_DYE;
                case EXPIRED -> Material.ORANGE_DYE;
                case FAILED -> Material.RED_DYE;
                // Statuses other than these four get gray dye here and their raw enum name from
                // statusLabel.
                default -> Material.GRAY_DYE;
            };

            inventory.setItem(slot, new ItemBuilder(material)
                    .name("&f" + entry.getType().name() + " &7- " + statusLabel(entry.getFinalStatus()))
                    .lore(List.of(
                            "&7Difficoltà: &f" + entry.getDifficulty().name(),
                            "&7Guadagno: &a" + String.format("%.2f", entry.getMoneyEarned()) + " &7+ &b" + entry.getExpEarned() + " exp",
                            "&7Data: &f" + dateFormat.format(new Date(entry.getTimestamp()))
                    ))
                    .build());
            slot++;
        }

        inventory.setItem(49, new ItemBuilder(Material.BARRIER).name("&cChiudi").build());

        player.openInventory(inventory);
    }

    private String statusLabel(MissionStatus status)
    {
        return switch (status)
        {
            case COMPLETED -> "&aCompletata";
            case CANCELLED -> "&eAnnullata";
            case EXPIRED -> "&6Scaduta";
            case FAILED -> "&cFallita";
            default -> status.name();
        };
    }
}

/*
 * Renders one page of the available missions into a 54-slot inventory, with up to 45 mission items
 * in slots 0 to 44 and navigation in the bottom row. For every mission slot, the GUIHolder records
 * a slot-to-mission-id reference, along with the page number. GUIListener reads both back to
 * accept the clicked mission or to open the neighbouring page. Missions appear in the iteration
 * order of the given collection, which is copied into a list so a page can be sliced by index.
 */
package com.telmerio.gui;

import com.telmerio.model.DeliveryMission;
import com.telmerio.model.DeliveryNPCData;
import com.telmerio.npc.NPCManager;
import com.telmerio.util.ItemBuilder;
import com.telmerio.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Paginated inventory showing the available delivery missions with detail
 * lore for each one. 54 slots: 0-44 for missions, 45 previous page, 49 close,
 * 53 next page.
 */
public final class AvailableMissionsGUI {

    /**
     * Mission slots per page: the five rows above the navigation row.
     */
    private static final int PAGE_SIZE = 45;

    private final Plugin plugin;
    private final NPCManager npcManager;

    public AvailableMissionsGUI(Plugin plugin, NPCManager npcManager) {
        this.plugin = plugin;
        this.npcManager = npcManager;
    }

    public void open(Player player, Collection<DeliveryMission> missions, int page) {
        String title = MessageUtil.color(plugin.getConfig().getString("gui.available-missions-title", "&8Consegne Disponibili"));
        GUIHolder holder = new GUIHolder(GUIHolder.Type.AVAILABLE_MISSIONS, player.getUniqueId());
        // The title shows the page 1-based, while the holder stores it 0-based.
        Inventory inventory = plugin.getServer().createInventory(holder, 54, title + " - " + (page + 1));
        holder.setInventory(inventory);
        holder.setPage(page);

        List<DeliveryMission> list = new ArrayList<>(missions);
        // Slicing example: with 100 missions, page 1 covers indices 45 to 89 and page 2 covers 90
        // to 99. For a page past the end, "to" is the list size, below "from", so the loop places
        // nothing.
        int from = page * PAGE_SIZE;
        int to = Math.min(from + PAGE_SIZE, list.size());

        // Slots restart at 0 on each page, so slot n on page p holds mission p*45+n.
        int slot = 0;
        for (int i = from; i < to; i++) {
            DeliveryMission mission = list.get(i);
            inventory.setItem(slot, buildMissionItem(mission));
            holder.putSlotReference(slot, mission.getMissionId());
            slot++;
        }

        // The empty-list barrier gets no slot reference, so clicking it does nothing.
        if (list.isEmpty()) {
            inventory.setItem(22, new ItemBuilder(Material.BARRIER)
                    .name("&cNessuna missione disponibile")
                    .lore(List.of("&7Riprova più tardi."))
                    .build());
        }

        if (page > 0) {
            inventory.setItem(45, new ItemBuilder(Material.ARROW).name("&ePagina precedente").build());
        }
        // The next arrow appears only when missions remain after this page; GUIListener uses the
        // arrow's presence as its condition to turn forward.
        if (to < list.size()) {
            inventory.setItem(53, new ItemBuilder(Material.ARROW).name("&ePagina successiva").build());
        }
        inventory.setItem(49, new ItemBuilder(Material.BARRIER).name("&cChiudi").build());

        player.openInventory(inventory);
    }

    private ItemStack buildMissionItem(DeliveryMission mission) {
        // Either NPC lookup may return null, which the lore shows as "?".
        DeliveryNPCData sender = npcManager.getById(mission.getSenderNpcId());
        DeliveryNPCData receiver = npcManager.getById(mission.getReceiverNpcId());

        List<String> lore = new ArrayList<>();
        lore.add("&7Difficoltà: &f" + mission.getDifficulty().name());
        lore.add("&7Mittente: &f" + (sender != null ? sender.getDisplayName() : "?"));
        // Types that hide the destination until acceptance also leave out the distance line.
        if (mission.getType().hidesDestinationUntilAccepted()) {
            lore.add("&7Destinazione: &f??? &8(rivelata all'accettazione)");
        } else {
            lore.add("&7Destinazione: &f" + (receiver != null ? receiver.getDisplayName() : "?"));
            lore.add("&7Distanza: &f" + String.format("%.0f", mission.getDistance()) + " blocchi");
        }
        lore.add("&7Tempo limite: &f" + MessageUtil.formatTime(mission.getTimeLimitSeconds()));
        lore.add("&7Ricompensa: &a" + String.format("%.2f", mission.getBaseReward().getMoney())
                + " &7+ &b" + mission.getBaseReward().getCourierExperience() + " exp corriere");
        lore.add("");
        lore.add("&e&lClicca per accettare");

        // The icon follows the mission type; any type not listed gets paper.
        Material material = switch (mission.getType()) {
            case URGENT -> Material.CLOCK;
            case FRAGILE -> Material.GLASS;
            case VALUABLE -> Material.GOLD_INGOT;
            case NIGHT -> Material.ENDER_PEARL;
            case SECRET -> Material.MAP;
            default -> Material.PAPER;
        };

        return new ItemBuilder(material)
                .name("&6&l" + mission.getType().name() + " &7- " + mission.getDifficulty().name())
                .lore(lore)
                .build();
    }
}

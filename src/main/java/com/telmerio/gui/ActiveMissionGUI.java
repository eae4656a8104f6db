/*
 * Builds and opens a 27-slot inventory for one player's active mission, tagged with an
 * ACTIVE_MISSION GUIHolder so GUIListener can recognise and route its clicks. Without a mission,
 * only a barrier sits in slot 13. Otherwise slot 13 shows the mission details and slot 22 a cancel
 * button. The slot reference stored for slot 22 is what makes GUIListener treat a click there as a
 * cancel request.
 */
package com.telmerio.gui;

import com.telmerio.model.DeliveryMission;
import com.telmerio.model.DeliveryNPCData;
import com.telmerio.npc.NPCManager;
import com.telmerio.util.ItemBuilder;
import com.telmerio.util.MessageUtil;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

/**
 * 27-slot inventory showing the courier's current active mission with an
 * information item and a cancel button.
 */
public final class ActiveMissionGUI {

    private final Plugin plugin;
    private final NPCManager npcManager;

    public ActiveMissionGUI(Plugin plugin, NPCManager npcManager) {
        this.plugin = plugin;
        this.npcManager = npcManager;
    }

    public void open(Player player, DeliveryMission mission) {
        String title = MessageUtil.color(plugin.getConfig().getString("gui.active-mission-title", "&8Missione Attiva"));
        GUIHolder holder = new GUIHolder(GUIHolder.Type.ACTIVE_MISSION, player.getUniqueId());
        Inventory inventory = plugin.getServer().createInventory(holder, 27, title);
        // The holder keeps a back-reference to the inventory it belongs to, so both are linked
        // before any item is placed.
        holder.setInventory(inventory);

        // No slot reference is stored on this branch, so GUIListener ignores clicks in this view.
        if (mission == null) {
            inventory.setItem(13, new ItemBuilder(Material.BARRIER)
                    .name("&cNessuna missione attiva")
                    .lore(List.of("&7Vai su /delivery per accettarne una."))
                    .build());
            player.openInventory(inventory);
            return;
        }

        DeliveryNPCData receiver = npcManager.getById(mission.getReceiverNpcId());
        // Remaining time is read once while building; the lore is a snapshot and does not count
        // down while the inventory stays open.
        long remaining = mission.getRemainingSeconds();

        inventory.setItem(13, new ItemBuilder(Material.BUNDLE)
                .name("&6&l" + mission.getType().name() + " &7- " + mission.getDifficulty().name())
                .lore(List.of(
                        "&7Consegna a: &f" + (receiver != null ? receiver.getDisplayName() : "?"),
                        "&7Destinazione: &f" + mission.getDestination().toString(),
                        "&7Tempo rimanente: &f" + MessageUtil.formatTime(remaining),
                        "&7Distanza percorso: &f" + String.format("%.0f", mission.getDistance()) + " blocchi",
                        "&7Ricompensa base: &a" + String.format("%.2f", mission.getBaseReward().getMoney())))
                .glow()
                .build());

        // GUIListener checks this reference, not the dye item, before calling cancelMission.
        holder.putSlotReference(22, mission.getMissionId());
        inventory.setItem(22, new ItemBuilder(Material.RED_DYE)
                .name("&c&lAnnulla Missione")
                .lore(List.of(
                        "&7Clicca per annullare la missione attiva.",
                        "&7Il pacco verrà rimosso e verrà applicato un cooldown."))
                .build());

        player.openInventory(inventory);
    }
}

/*
 * Cancels every click and drag involving an inventory whose holder is a GUIHolder. It then turns
 * clicks on the GUI's own slots into actions chosen by the holder type. Available-missions clicks
 * turn pages or accept the referenced mission, active-mission clicks cancel the mission, and
 * history clicks only close. The handlers rely on the slot references, page number and item layout
 * that AvailableMissionsGUI and ActiveMissionGUI store when building each inventory, so slot
 * numbers here must change together with those classes.
 */
package com.telmerio.gui;

import com.telmerio.manager.MissionManager;
import com.telmerio.model.DeliveryMission;
import com.telmerio.util.MessageUtil;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/**
 * Routes inventory clicks inside plugin GUIs based on the GUIHolder type.
 * All plugin GUIs cancel click and drag events to prevent item movement.
 */
public final class GUIListener implements Listener {

    private final Plugin plugin;
    private final MissionManager missionManager;
    private final AvailableMissionsGUI availableMissionsGUI;
    private final ActiveMissionGUI activeMissionGUI;
    private final HistoryGUI historyGUI;

    public GUIListener(Plugin plugin,
                       MissionManager missionManager,
                       AvailableMissionsGUI availableMissionsGUI,
                       ActiveMissionGUI activeMissionGUI,
                       HistoryGUI historyGUI) {
        this.plugin = plugin;
        this.missionManager = missionManager;
        this.availableMissionsGUI = availableMissionsGUI;
        this.activeMissionGUI = activeMissionGUI;
        this.historyGUI = historyGUI;
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // For a drag, getInventory returns the top inventory of the view, so any drag while a
        // plugin GUI is open is blocked.
        if (isPluginGui(event.getInventory())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Inventory topInventory = event.getView().getTopInventory();
        if (!isPluginGui(topInventory)) return;
        // Cancelling comes before the clicked-inventory check, so even clicks in the player's own
        // inventory are cancelled while a plugin GUI is open. This also stops shift-clicks from
        // moving items into it.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Only clicks on the GUI's own slots continue; a click outside the window has a null
        // clicked inventory.
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(topInventory)) return;

        // The cast holds because isPluginGui has just confirmed the holder type. getSlot is the
        // index within the top inventory, matching the slot numbers the GUIs used.
        GUIHolder holder = (GUIHolder) topInventory.getHolder();
        int slot = event.getSlot();

        switch (holder.getType()) {
            case AVAILABLE_MISSIONS -> handleAvailableMissionsClick(player, holder, slot);
            case ACTIVE_MISSION -> handleActiveMissionClick(player, holder, slot);
            case HISTORY -> handleHistoryClick(player, holder, slot);
            // Other holder types are only protected against item movement; their clicks trigger
            // nothing.
            default -> {
            }
        }
    }

    private boolean isPluginGui(Inventory inventory) {
        if (inventory == null) return false;
        InventoryHolder holder = inventory.getHolder();
        return holder instanceof GUIHolder;
    }

    private void handleAvailableMissionsClick(Player player, GUIHolder holder, int slot) {
        if (slot == 49) {
            player.closeInventory();
            return;
        }
        // On page 0, a click on slot 45 falls through to the slot lookup, which finds no reference
        // there.
        if (slot == 45 && holder.getPage() > 0) {
            availableMissionsGUI.open(player, missionManager.getAvailableMissions(), holder.getPage() - 1);
            return;
        }
        // The next page opens only where its arrow stands, that is when more missions follow.
        if (slot == 53 && holder.getInventory().getItem(53) != null) {
            availableMissionsGUI.open(player, missionManager.getAvailableMissions(), holder.getPage() + 1);
            return;
        }
        // Only mission slots carry references, so empty slots and the arrow positions without an
        // arrow end here.
        UUID missionId = holder.getSlotReference(slot);
        if (missionId == null) return;

        MissionManager.AcceptResult result = missionManager.acceptMission(player, missionId);
        switch (result) {
            case SUCCESS -> {
                player.closeInventory();
                DeliveryMission mission = missionManager.getActiveMission(player.getUniqueId());
                MessageUtil.send(player, "&aHai accettato la missione! Consegna il pacco a &e"
                        + (mission != null ? mission.getDestination().toString() : "destinazione sconosciuta") + "&a.");
            }
            case ALREADY_ACTIVE -> MessageUtil.send(player, "&cHai già una missione attiva. Completala o annullala prima.");
            case ON_COOLDOWN -> MessageUtil.send(player, "&cDevi attendere il cooldown prima di accettarne un'altra.");
            case NO_PERMISSION -> MessageUtil.send(player, "&cNon hai il permesso per accettare questo tipo di missione.");
            // NOT_FOUND means the mission is no longer in the manager's available set; reopening
            // the same page redraws it from the current list.
            case NOT_FOUND -> {
                MessageUtil.send(player, "&cQuesta missione non è più disponibile.");
                availableMissionsGUI.open(player, missionManager.getAvailableMissions(), holder.getPage());
            }
        }
    }

    private void handleActiveMissionClick(Player player, GUIHolder holder, int slot) {
        // The reference exists only when ActiveMissionGUI showed a mission, so clicks in the empty
        // view never trigger a cancel.
        if (slot == 22 && holder.getSlotReference(22) != null) {
            boolean cancelled = missionManager.cancelMission(player);
            if (cancelled) {
                MessageUtil.send(player, "&eMissione annullata.");
            }
            // The inventory closes whether or not the cancel succeeded; a failed cancel sends no
            // message.
            player.closeInventory();
        }
    }

    private void handleHistoryClick(Player player, GUIHolder holder, int slot) {
        // Only slot 49 acts here; every other click in the history GUI stays cancelled with no
        // effect.
        if (slot == 49) {
            player.closeInventory();
        }
    }
}

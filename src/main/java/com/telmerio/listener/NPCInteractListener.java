/*
 * Routes player interactions with delivery NPCs, using the NPC manager to tell NPC entities from
 * ordinary ones so that other entities are left untouched. On a RECEIVER NPC, the player's active
 * mission is checked and, if its receiver id matches this NPC, completion is handed to
 * MissionManager and the returned result is turned into a message. Any other role opens the active
 * mission GUI, or sends a hint when no mission is active. Damage to NPC entities is cancelled, and
 * all mission state lives in the injected managers.
 */
package com.telmerio.listener;

import com.telmerio.gui.ActiveMissionGUI;
import com.telmerio.manager.MissionManager;
import com.telmerio.manager.PackageManager;
import com.telmerio.model.DeliveryMission;
import com.telmerio.model.DeliveryNPCData;
import com.telmerio.npc.NPCManager;
import com.telmerio.util.MessagesManager;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;

/**
 * Handles right-clicks on delivery NPCs:
 * <ul>
 *   <li>right-click on any non-receiver NPC -&gt; opens the active mission GUI
 *       (or reminds the player how to start a mission)</li>
 *   <li>right-click on the RECEIVER NPC -&gt; attempts to complete the
 *       delivery</li>
 * </ul>
 */
public final class NPCInteractListener implements Listener {

    private final MissionManager missionManager;
    private final NPCManager npcManager;
    private final PackageManager packageManager;
    private final MessagesManager messages;
    private final ActiveMissionGUI activeMissionGUI;

    public NPCInteractListener(MissionManager missionManager,
                                NPCManager npcManager,
                                PackageManager packageManager,
                                MessagesManager messages,
                                ActiveMissionGUI activeMissionGUI) {
        this.missionManager = missionManager;
        this.npcManager = npcManager;
        this.packageManager = packageManager;
        this.messages = messages;
        this.activeMissionGUI = activeMissionGUI;
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEntityEvent event) {
        DeliveryNPCData npc = npcManager.getByEntity(event.getRightClicked());
        if (npc == null) return;

        // Cancelling before any role check stops the vanilla interaction on every NPC, even when
        // the player only gets an error message.
        event.setCancelled(true);
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();

        if (npc.getRole() == DeliveryNPCData.Role.RECEIVER) {
            DeliveryMission active = missionManager.getActiveMission(id);
            if (active == null) {
                messages.send(player, "npc.no-active-mission");
                return;
            }
            // This check runs before completeDelivery, so a player at the wrong receiver gets a
            // message without completion being attempted.
            if (!active.getReceiverNpcId().equals(npc.getId())) {
                messages.send(player, "npc.wrong-receiver");
                return;
            }
            // completeDelivery can still report WRONG_NPC or NO_ACTIVE_MISSION, which
            // handleCompleteResult maps to the same message keys as the checks above.
            MissionManager.CompleteResult result = missionManager.completeDelivery(player, npc);
            handleCompleteResult(player, result);
        } else {
            DeliveryMission active = missionManager.getActiveMission(id);
            if (active != null) {
                activeMissionGUI.open(player, active);
            } else {
                messages.send(player, "npc.open-delivery-menu");
            }
        }
    }

    /** Cancel damage applied to NPCs. */
    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        // Cancels damage to a registered NPC whatever entity dealt it; damage to unregistered
        // entities is left alone.
        if (npcManager.getByEntity(event.getEntity()) != null) {
            event.setCancelled(true);
        }
    }

    private void handleCompleteResult(Player player, MissionManager.CompleteResult result) {
        switch (result) {
            case NO_PACKAGE:
                messages.send(player, "npc.missing-package");
                break;
            case WRONG_NPC:
                messages.send(player, "npc.wrong-receiver");
                break;
            case NO_ACTIVE_MISSION:
                messages.send(player, "npc.no-active-mission");
                break;
            // Any other result sends no message from this listener.
            default:
                break;
        }
    }
}

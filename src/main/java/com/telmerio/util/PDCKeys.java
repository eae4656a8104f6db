/*
 * Creates in one place the keys this plugin uses in persistent data containers, one set for
 * delivery package items and one for NPC entities. One instance is built from the plugin, and its
 * public final fields are read wherever a package or NPC is tagged or recognised. Every key's
 * namespace comes from the plugin, so keys with the same names from other plugins do not clash.
 */
package com.telmerio.util;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.Plugin;

/**
 * Chiavi del PersistentDataContainer usate per marcare pacchi e NPC.
 */
public final class PDCKeys {

    // Pacco di consegna
    public final NamespacedKey packageDeliveryId;
    public final NamespacedKey packageMissionId;
    public final NamespacedKey packageSenderNpc;
    public final NamespacedKey packageReceiverNpc;
    public final NamespacedKey packageDestination;
    public final NamespacedKey packageDifficulty;
    public final NamespacedKey packageType;
    public final NamespacedKey packageCreatedAt;
    public final NamespacedKey packageExpiresAt;
    /**
     * Marks an item as a delivery package, apart from the data fields above.
     */
    public final NamespacedKey packageMarker;

    // NPC
    public final NamespacedKey npcMarker;
    public final NamespacedKey npcId;
    public final NamespacedKey npcRole;

    /**
     * The key strings are what gets stored on items and entities. Renaming one leaves values
     * already written under the old name unread.
     */
    public PDCKeys(Plugin plugin) {
        this.packageDeliveryId = new NamespacedKey(plugin, "package_delivery_id");
        this.packageMissionId = new NamespacedKey(plugin, "package_mission_id");
        this.packageSenderNpc = new NamespacedKey(plugin, "package_sender_npc");
        this.packageReceiverNpc = new NamespacedKey(plugin, "package_receiver_npc");
        this.packageDestination = new NamespacedKey(plugin, "package_destination");
        this.packageDifficulty = new NamespacedKey(plugin, "package_difficulty");
        this.packageType = new NamespacedKey(plugin, "package_type");
        this.packageCreatedAt = new NamespacedKey(plugin, "package_created_at");
        this.packageExpiresAt = new NamespacedKey(plugin, "package_expires_at");
        this.packageMarker = new NamespacedKey(plugin, "package_marker");
        this.npcMarker = new NamespacedKey(plugin, "npc_marker");
        this.npcId = new NamespacedKey(plugin, "npc_id");
        this.npcRole = new NamespacedKey(plugin, "npc_role");
    }
}

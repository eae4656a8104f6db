/*
 * Builds the physical package item for a delivery mission and reads it back. createPackageItem
 * writes into the item's persistent data container: mission and package ids, sender and receiver
 * NPC ids, serialized destination, difficulty, type, timestamps, and a one-byte marker. Each
 * reader first checks for that marker through isDeliveryPackage and returns null when it is
 * absent. findPackageSlot and removePackage find a player's package by comparing the stored
 * mission id. That id, written at creation, is what ties an item back to its mission.
 */
package com.telmerio.manager;

import com.telmerio.model.DeliveryMission;
import com.telmerio.util.ItemBuilder;
import com.telmerio.util.PDCKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Gestisce la creazione, riconoscimento e rimozione degli oggetti "pacco di
 * consegna" tramite PersistentDataContainer (PDC).
 */
public final class PackageManager {
    private final Plugin plugin;
    private final PDCKeys keys;

    public PackageManager(Plugin plugin, PDCKeys keys) {
        this.plugin = plugin;
        this.keys = keys;
    }

    /**
     * Crea il pacco di consegna come ItemStack con tutti i metadati PDC.
     */
    public ItemStack createPackageItem(DeliveryMission mission) {
        String materialName = plugin.getConfig().getString("package-item.material", "BUNDLE");
        // The name is resolved with matchMaterial. A name that matches nothing falls back to
        // BUNDLE, so the item always has a material.
        Material material = Material.matchMaterial(materialName);
        if (material == null) {
            material = Material.BUNDLE;
        }
        List<String> lore = new ArrayList<>();
        lore.add("&7ID Consegna: &f" + shortId(mission.getPackageId()));
        lore.add("&7Tipo: &f" + mission.getType().name());
        lore.add("&7Difficoltà: &f" + mission.getDifficulty().name());
        // Only the visible lore is masked for secret missions; the serialized destination is still
        // written to persistent data below.
        if (mission.getType().hidesDestinationUntilAccepted()) {
            lore.add("&7Destinazione: &f??? &8(missione segreta)");
        } else {
            lore.add("&7Destinazione: &f" + mission.getDestination().toString());
        }
        lore.add("&8Consegna questo pacco all'NPC corretto per completare la missione.");

        // getExpiresAt is -1 until the mission has an accept time, so a package built before
        // acceptance stores -1 as its expiry.
        ItemBuilder builder = new ItemBuilder(material)
                .name("&6&lPacco di Consegna &7#" + shortId(mission.getPackageId()))
                .lore(lore)
                .amount(1)
                .pdcString(keys.packageDeliveryId, mission.getPackageId().toString())
                .pdcString(keys.packageMissionId, mission.getMissionId().toString())
                .pdcString(keys.packageSenderNpc, mission.getSenderNpcId())
                .pdcString(keys.packageReceiverNpc, mission.getReceiverNpcId())
                .pdcString(keys.packageDestination, mission.getDestination().serialize())
                .pdcString(keys.packageDifficulty, mission.getDifficulty().name())
                .pdcString(keys.packageType, mission.getType().name())
                .pdcLong(keys.packageCreatedAt, mission.getCreatedAt())
                .pdcLong(keys.packageExpiresAt, mission.getExpiresAt())
                .pdcByte(keys.packageMarker, (byte) 1);

        if (plugin.getConfig().getBoolean("package-item.glow", true)) {
            builder = builder.glow();
        }
        return builder.build();
    }

    private String shortId(UUID uuid) {
        // Keeps the first 8 characters of the UUID string, which is its first hyphen-free group.
        // For example, "123e4567-e89b-..." gives "123e4567".
        return uuid.toString().substring(0, 8);
    }

    public boolean isDeliveryPackage(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        // Only the presence of the marker key with BYTE type counts; its stored value is never
        // read.
        return meta != null && meta.getPersistentDataContainer().has(keys.packageMarker, PersistentDataType.BYTE);
    }

    public UUID getMissionId(ItemStack item) {
        if (!isDeliveryPackage(item)) {
            return null;
        }
        String raw = item.getItemMeta().getPersistentDataContainer()
                .get(keys.packageMissionId, PersistentDataType.STRING);
        // A stored string that is not a valid UUID makes UUID.fromString throw
        // IllegalArgumentException, which is not caught here.
        return raw != null ? UUID.fromString(raw) : null;
    }

    public UUID getPackageId(ItemStack item) {
        if (!isDeliveryPackage(item)) {
            return null;
        }
        String raw = item.getItemMeta().getPersistentDataContainer()
                .get(keys.packageDeliveryId, PersistentDataType.STRING);
        return raw != null ? UUID.fromString(raw) : null;
    }

    public String getReceiverNpcId(ItemStack item) {
        if (!isDeliveryPackage(item)) {
            return null;
        }
        return item.getItemMeta().getPersistentDataContainer()
                .get(keys.packageReceiverNpc, PersistentDataType.STRING);
    }

    /**
     * Cerca il pacco di una certa missione nell'inventario del giocatore.
     *
     * @return indice dello slot, o -1 se non trovato
     */
    public int findPackageSlot(Player player, UUID missionId) {
        // The returned index follows this contents array, which is the same indexing setItem uses
        // in removePackage.
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            // Returns the first matching slot only; any later slot holding a package for the same
            // mission is not reported.
            if (item != null && isDeliveryPackage(item) && missionId.equals(getMissionId(item))) {
                return i;
            }
        }
        return -1;
    }

    public void removePackage(Player player, UUID missionId) {
        // Clears the whole stack in the first matching slot. When nothing matches (-1), the
        // inventory is left untouched.
        int slot = findPackageSlot(player, missionId);
        if (slot != -1) {
            player.getInventory().setItem(slot, null);
        }
    }
}

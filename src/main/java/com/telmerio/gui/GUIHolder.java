package com.telmerio.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Holder delle GUI del plugin: GUIListener le riconosce dal tipo e ritrova la missione
 * di ogni slot tramite i riferimenti salvati.
 */
public final class GUIHolder implements InventoryHolder {

    public enum Type {
        AVAILABLE_MISSIONS,
        ACTIVE_MISSION,
        HISTORY,
        STATS,
        LEADERBOARD
    }

    private final Type type;
    private final UUID viewer;
    /**
     * Maps a slot index to the id shown in that slot. A later put for the same slot replaces the
     * earlier id.
     */
    private final Map<Integer, UUID> slotReferences = new HashMap<>();
    /**
     * Null until setInventory is called, so getInventory can return null right after construction.
     */
    private Inventory inventory;
    /**
     * Stays 0 until setPage is called.
     */
    private int page;

    public GUIHolder(Type type, UUID viewer) {
        this.type = type;
        this.viewer = viewer;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public Type getType() {
        return type;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    public void putSlotReference(int slot, UUID id) {
        slotReferences.put(slot, id);
    }

    /** Null dove lo slot non ha riferimenti. */
    public UUID getSlotReference(int slot) {
        return slotReferences.get(slot);
    }
}

// Stand-in for Paper 1.20.4's org.bukkit.event.inventory.InventoryClickEvent: only the members DeliverySystem
// and the stand-in use.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click,
            InventoryAction action) {
        super(view);
        this.rawSlot = slot;
    }

    /** The top inventory for raw slots inside it, else the bottom one. */
    public Inventory getClickedInventory() {
        if (rawSlot < 0) {
            return null;
        }
        int topSize = getView().getTopInventory().getSize();
        return rawSlot < topSize ? getView().getTopInventory() : getView().getBottomInventory();
    }

    public int getSlot() {
        int topSize = getView().getTopInventory().getSize();
        // Bottom slots only lose the top size; Bukkit also remaps them so the hotbar is 0-8.
        return rawSlot < topSize ? rawSlot : rawSlot - topSize;
    }
}

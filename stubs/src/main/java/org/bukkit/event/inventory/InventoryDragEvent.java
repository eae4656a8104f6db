// Stand-in for Paper 1.20.4's org.bukkit.event.inventory.InventoryDragEvent: only the members DeliverySystem
// and the stand-in use.
package org.bukkit.event.inventory;

import java.util.Map;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right,
            Map<Integer, ItemStack> slots) {
        // Cursors, right flag and slots ignored, unlike Bukkit.
        super(what);
    }
}

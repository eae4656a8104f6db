// Stand-in for Paper 1.20.4's org.bukkit.inventory.InventoryView (an abstract class in 1.20.4):
// only the members DeliverySystem calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public abstract class InventoryView {
    public abstract Inventory getTopInventory();

    public abstract Inventory getBottomInventory();

    public abstract HumanEntity getPlayer();

    public abstract String getTitle();
}

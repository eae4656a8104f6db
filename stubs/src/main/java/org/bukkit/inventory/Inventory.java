// Stand-in for Paper 1.20.4's org.bukkit.inventory.Inventory: only the members DeliverySystem calls.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    HashMap<Integer, ItemStack> addItem(ItemStack... items) throws IllegalArgumentException;

    ItemStack[] getContents();

    int firstEmpty();

    InventoryHolder getHolder();
}

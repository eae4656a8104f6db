// Stand-in for Paper 1.20.4's org.bukkit.inventory.ItemFlag: the constants DeliverySystem names.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS
}

// Stand-in for Paper 1.20.4's org.bukkit.entity.Item: a dropped item.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();
}

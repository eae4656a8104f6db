// Stand-in for Paper 1.20.4's org.bukkit.event.inventory.ClickType: only what the stand-in's click event needs.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT
}

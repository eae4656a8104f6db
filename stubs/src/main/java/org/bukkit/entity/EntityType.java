// Stand-in for Paper 1.20.4's org.bukkit.entity.EntityType: the constants DeliverySystem and the stand-in use.
package org.bukkit.entity;

public enum EntityType {
    DROPPED_ITEM, PLAYER, VILLAGER
}

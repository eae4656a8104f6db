// Stand-in for Paper 1.20.4's org.bukkit.entity.EntityType: the constants and members DeliverySystem and the stand-in use.
package org.bukkit.entity;

public enum EntityType {
    DROPPED_ITEM(false), PLAYER(true), VILLAGER(true);

    private final boolean alive;

    EntityType(boolean alive) {
        this.alive = alive;
    }

    public boolean isAlive() {
        return alive;
    }
}

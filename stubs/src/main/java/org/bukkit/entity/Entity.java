// Stand-in for Paper 1.20.4's org.bukkit.entity.Entity: only the members DeliverySystem and the stand-in call.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public interface Entity {
    UUID getUniqueId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    void remove();

    PersistentDataContainer getPersistentDataContainer();

    void setInvulnerable(boolean flag);

    void setSilent(boolean flag);

    void setPersistent(boolean persistent);

    String getCustomName();

    void setCustomName(String name);

    void setCustomNameVisible(boolean flag);
}

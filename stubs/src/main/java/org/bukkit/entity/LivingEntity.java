// Stand-in for Paper 1.20.4's org.bukkit.entity.LivingEntity: only the members DeliverySystem calls.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
    void setAI(boolean ai);

    void setRemoveWhenFarAway(boolean remove);
}

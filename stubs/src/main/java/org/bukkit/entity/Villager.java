// Stand-in for Paper 1.20.4's org.bukkit.entity.Villager: only the members and constants DeliverySystem uses.
package org.bukkit.entity;

public interface Villager extends LivingEntity {
    void setVillagerType(Type type);

    void setProfession(Profession profession);

    enum Type {
        PLAINS
    }

    enum Profession {
        NONE, CARTOGRAPHER, LIBRARIAN
    }
}

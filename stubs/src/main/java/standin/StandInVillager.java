// Stand-in server: a villager (the NPCs DeliverySystem spawns).
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Villager;

/**
 * Its setters do nothing here, unlike Bukkit's villagers.
 */
public final class StandInVillager extends StandInEntity implements Villager {
    StandInVillager(StandInServer server, Location location) {
        super(server, UUID.randomUUID(), EntityType.VILLAGER, location);
    }

    /** Movement is not simulated. */
    @Override
    public void setAI(boolean ai) {
    }

    /** Entities are never despawned by distance here. */
    @Override
    public void setRemoveWhenFarAway(boolean remove) {
    }

    /** Only looks: not simulated. */
    @Override
    public void setVillagerType(Type type) {
    }

    /** Only looks: not simulated. */
    @Override
    public void setProfession(Profession profession) {
    }
}

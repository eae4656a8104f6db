// Stand-in server: a villager (the NPCs DeliverySystem spawns).
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Villager;

public final class StandInVillager extends StandInEntity implements Villager {
    private boolean ai = true;
    private Profession profession = Profession.NONE;

    StandInVillager(StandInServer server, Location location) {
        super(server, UUID.randomUUID(), EntityType.VILLAGER, location);
    }

    @Override
    public void setAI(boolean ai) {
        this.ai = ai;
    }

    public boolean hasAI() {
        return ai;
    }

    /** Entities are never despawned by distance here. */
    @Override
    public void setRemoveWhenFarAway(boolean remove) {
    }

    /** Only looks: not simulated. */
    @Override
    public void setVillagerType(Type type) {
    }

    @Override
    public void setProfession(Profession profession) {
        this.profession = profession;
    }

    public Profession getProfession() {
        return profession;
    }
}

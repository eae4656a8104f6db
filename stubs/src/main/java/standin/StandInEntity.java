// Stand-in server: an entity in the world (the base of villagers, dropped items and players).
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.persistence.PersistentDataContainer;

public class StandInEntity implements Entity {
    protected final StandInServer server;
    private final UUID id;
    private final EntityType type;
    private final StandInDataContainer data = new StandInDataContainer();
    private volatile Location location;
    private String customName;

    StandInEntity(StandInServer server, UUID id, EntityType type, Location location) {
        this.server = server;
        this.id = id;
        this.type = type;
        this.location = location.clone();
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    public void setLocation(Location location) {
        this.location = location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public void remove() {
        server.removeEntity(this);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** Damage is not simulated. */
    @Override
    public void setInvulnerable(boolean flag) {
    }

    /** Sound is not simulated. */
    @Override
    public void setSilent(boolean flag) {
    }

    /** Entities stay until removed: chunks are not simulated. */
    @Override
    public void setPersistent(boolean persistent) {
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    @Override
    public void setCustomName(String name) {
        customName = name;
    }

    /** Names are always shown by the console. */
    @Override
    public void setCustomNameVisible(boolean flag) {
    }

    /** The console's one-line description: {@code 1a2b3c4d VILLAGER "name"}. */
    public String describe() {
        return id.toString().substring(0, 8) + " " + type + (customName != null ? " \"" + customName + "\"" : "");
    }
}

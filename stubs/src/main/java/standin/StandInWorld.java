// Stand-in server: the one world, "world", with its time of day, spawned entities and dropped items.
package standin;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps a running tick count and registers spawned or dropped entities with the server.
 */
public final class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    private volatile long fullTime;

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getTime() {
        return fullTime % 24000;
    }

    @Override
    public void setTime(long time) {
        long t = fullTime;
        fullTime = t - t % 24000 + Math.floorMod(time, 24000);
    }

    void tick() {
        fullTime++;
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        // Only villagers spawn in this stub, while Bukkit spawns most entity types.
        if (type != EntityType.VILLAGER) {
            throw new IllegalArgumentException("Cannot spawn an entity for " + type);
        }
        StandInVillager villager = new StandInVillager(server, location);
        server.addEntity(villager);
        server.print("[world] spawned " + villager.describe() + " at " + StandInServer.describe(location));
        return villager;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        StandInItem dropped = new StandInItem(server, location, item);
        server.addEntity(dropped);
        server.print("[world] dropped " + StandInServer.describe(item) + " at " + StandInServer.describe(location));
        return dropped;
    }

    @Override
    public String toString() {
        return "StandInWorld{name=" + name + "}";
    }
}

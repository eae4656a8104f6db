// Stand-in server: an item lying in the world.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public final class StandInItem extends StandInEntity implements Item {
    private final ItemStack stack;

    StandInItem(StandInServer server, Location location, ItemStack stack) {
        super(server, UUID.randomUUID(), EntityType.DROPPED_ITEM, location);
        this.stack = stack.clone();
    }

    @Override
    public ItemStack getItemStack() {
        // A copy here; Bukkit returns a mirror of the entity's stack.
        return stack.clone();
    }

    @Override
    public String describe() {
        return super.describe() + " " + StandInServer.describe(stack);
    }
}

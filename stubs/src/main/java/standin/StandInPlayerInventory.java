// Stand-in server: a player's 36-slot inventory.
package standin;

import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    StandInPlayerInventory(StandInPlayer player) {
        // 36 slots only; Bukkit's player inventory also has armor and off-hand slots.
        super(player, 36, "Inventory");
    }
}

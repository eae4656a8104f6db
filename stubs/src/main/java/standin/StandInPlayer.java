// Stand-in server: an online player; what the server shows them is printed as "[Name] ...".
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayer extends StandInEntity implements Player {
    private final String name;
    private final boolean op;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private volatile StandInView openView;
    private volatile boolean online = true;
    private int totalExp;

    StandInPlayer(StandInServer server, String name, boolean op, Location location) {
        super(server, offlineUuid(name), EntityType.PLAYER, location);
        this.name = name;
        this.op = op;
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(this, permission);
    }

    @Override
    public void sendMessage(String message) {
        for (String line : String.valueOf(message).split("\n", -1)) {
            say(line);
        }
    }

    @Override
    public void giveExp(int amount) {
        // Only the total changes here, with no clamp. The server also moves level and progress and
        // clamps the total between zero and Integer.MAX_VALUE.
        totalExp += amount;
        say("+" + amount + " exp");
    }

    public int getTotalExp() {
        return totalExp;
    }

    void setTotalExp(int totalExp) {
        this.totalExp = totalExp;
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        say("title: " + (title == null ? "" : title)
                + (subtitle == null || subtitle.isEmpty() ? "" : " / " + subtitle));
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        say("sound: " + sound.name());
    }

    @Override
    public void sendActionBar(String message) {
        say("action bar: " + message);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        String title = inventory instanceof StandInInventory s ? s.getTitle() : "";
        // Always opens, with no InventoryOpenEvent, whereas the server calls that event and gives
        // null when it is cancelled.
        StandInView view = new StandInView(inventory, this, title);
        openView = view;
        say("opens \"" + title + "\"");
        server.printSlots(inventory);
        return view;
    }

    @Override
    public void closeInventory() {
        // Unlike the server, no InventoryCloseEvent is called here.
        StandInView view = openView;
        if (view != null) {
            openView = null;
            say("closes \"" + view.getTitle() + "\"");
        }
    }

    /** The menu the player has open, or null. */
    public StandInView getOpenView() {
        return openView;
    }

    @Override
    public void setAI(boolean ai) {
    }

    @Override
    public void setRemoveWhenFarAway(boolean remove) {
    }

    void say(String text) {
        server.print("[" + name + "] " + text);
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + name + "}";
    }
}

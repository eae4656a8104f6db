// Stand-in Minecraft server: one world, players, entities, menus, boss bars, services with a Vault economy,
// a tick scheduler, and the console lines that README lists (execute).
package standin;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInServer implements Server {
    private static final Pattern AFTER_TWO_WORDS = Pattern.compile("^\\S+\\s+\\S+\\s+(.*)$", Pattern.DOTALL);

    private final File folder;
    private final PrintStream out;
    private final Logger logger;
    private final StandInWorld world;
    private final StandInScheduler scheduler;
    private final StandInPluginManager pluginManager;
    private final StandInEconomy economy;
    private final ConsoleCommandSender console = new ConsoleSender();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<UUID, StandInEntity> entities = new LinkedHashMap<>();
    private final Map<UUID, String> seenNames = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Boolean>> grants = new ConcurrentHashMap<>();
    private volatile boolean stopped;

    public StandInServer(File serverFolder, PrintStream out) {
        this.folder = serverFolder;
        this.out = out;
        this.logger = newLogger("server");
        this.world = new StandInWorld(this, "world");
        this.scheduler = new StandInScheduler(this);
        this.pluginManager = new StandInPluginManager(this);
        this.economy = new StandInEconomy(this);
        serverFolder.mkdirs();
        // A real server registers no Economy provider of its own; one comes from an economy
        // plug-in. Here it has no owning plug-in and normal priority, so a provider registered at
        // a higher priority wins in load.
        pluginManager.register(Economy.class, economy, null, ServicePriority.Normal);
        Bukkit.setServer(this);
    }

    // ---- the stand-in's own API, for the console and for tests ----

    /** Loads a plug-in jar or classes folder through its plugin.yml and enables it. */
    public Plugin loadPlugin(File jarOrClassesFolder) {
        try {
            JavaPlugin plugin = pluginManager.load(jarOrClassesFolder);
            pluginManager.enable(plugin);
            return plugin;
        } catch (Exception ex) {
            throw new IllegalArgumentException("Could not load plugin " + jarOrClassesFolder + ": " + ex, ex);
        }
    }

    /** Runs one tick: the world's clock and every scheduled task that is due. */
    public void tick() {
        world.tick();
        scheduler.tick();
    }

    /** Runs n ticks at once, without waiting. */
    public void ticks(int n) {
        for (int i = 0; i < n; i++) {
            tick();
        }
    }

    /** Keeps ticking, 20 times a second, for that many real seconds. */
    public void waitSeconds(double seconds) {
        long start = System.nanoTime();
        long end = start + (long) (seconds * 1e9);
        for (long next = start; next < end; next += 50_000_000L) {
            tick();
            long sleep = next + 50_000_000L - System.nanoTime();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Disables the plug-ins (their tasks are cancelled after onDisable) and shuts the async pool down. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        List<JavaPlugin> plugins = pluginManager.getPlugins();
        for (int i = plugins.size() - 1; i >= 0; i--) {
            pluginManager.disablePlugin(plugins.get(i));
        }
        scheduler.shutdown();
        getOnlinePlayers().forEach(p -> savePlayerData((StandInPlayer) p));
        print("[server] stopped");
    }

    public boolean isStopped() {
        return stopped;
    }

    /** A player joins "world" at 0 64 0 and PlayerJoinEvent is fired. */
    public StandInPlayer join(String name, boolean op) {
        if (getPlayerExact(name) != null) {
            throw new IllegalArgumentException(name + " is already online");
        }
        StandInPlayer player = new StandInPlayer(this, name, op, new Location(world, 0, 64, 0));
        loadPlayerData(player);
        synchronized (players) {
            players.put(name.toLowerCase(Locale.ROOT), player);
        }
        seenNames.put(player.getUniqueId(), name);
        // The join line is printed before the event fires, and the event's join message is never
        // shown, even if a listener changes or clears it. A real server broadcasts the message the
        // event ends with.
        print("[server] " + name + " joined the game" + (op ? " (op)" : ""));
        pluginManager.callEvent(new PlayerJoinEvent(player, name + " joined the game"));
        return player;
    }

    /** PlayerQuitEvent is fired, then the player is removed. */
    public void quit(String name) {
        StandInPlayer player = online(name);
        // As with joining, any quit message a listener sets on the event is not printed.
        pluginManager.callEvent(new PlayerQuitEvent(player, name + " left the game"));
        synchronized (players) {
            players.remove(name.toLowerCase(Locale.ROOT));
        }
        player.setOnline(false);
        savePlayerData(player);
        print("[server] " + player.getName() + " left the game");
    }

    /** Grants (or with false denies) a permission to a player by name; it wins over plugin.yml defaults. */
    public void setPermission(String playerName, String permission, boolean value) {
        grants.computeIfAbsent(playerName.toLowerCase(Locale.ROOT), k -> new ConcurrentHashMap<>())
                .put(permission.toLowerCase(Locale.ROOT), value);
    }

    /** Runs a command line (without the slash) as the sender. */
    public void dispatch(CommandSender sender, String commandLine) {
        pluginManager.dispatch(sender, commandLine);
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        return pluginManager.tabComplete(sender, commandLine);
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public StandInEconomy getEconomy() {
        return economy;
    }

    public File getFolder() {
        return folder;
    }

    public List<StandInEntity> getEntities() {
        synchronized (entities) {
            return new ArrayList<>(entities.values());
        }
    }

    // ---- the console ----

    /** Runs one console line; errors are printed, never thrown. */
    public void execute(String line) {
        String text = line.stripLeading().replace("\r", "");
        if (text.isBlank() || text.startsWith("#")) {
            return;
        }
        try {
            run(text);
        } catch (IllegalArgumentException | IllegalStateException | IndexOutOfBoundsException ex) {
            print("[server] error: " + ex.getMessage());
        } catch (Throwable ex) {
            report("Error running '" + text + "'", ex);
        }
    }

    private void run(String line) {
        if (line.startsWith("/")) {
            dispatch(console, line.substring(1));
            return;
        }
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "join" -> join(arg(w, 1, "join <player> [op]"), w.length > 2 && w[2].equalsIgnoreCase("op"));
            case "perm" -> {
                boolean value = !(w.length > 3 && w[3].equalsIgnoreCase("false"));
                String usage = "perm <player> <perm> [false]";
                setPermission(arg(w, 1, usage), arg(w, 2, usage), value);
                print("[server] " + w[1] + " " + w[2] + " = " + value);
            }
            case "as" -> {
                String rest = rest(line, "as <player> /<command ...>");
                dispatch(sender(w[1]), rest.substring(1));
            }
            case "tab" -> {
                String rest = rest(line, "tab <player> /<partial>");
                CommandSender sender = sender(w[1]);
                String who = sender == console ? "console" : sender.getName();
                print("[" + who + "] tab: " + tabComplete(sender, rest.substring(1)));
            }
            case "click", "drag" -> inventoryAction(w[0], online(arg(w, 1, w[0] + " <player> <slot>")),
                    Integer.parseInt(arg(w, 2, w[0] + " <player> <slot>")));
            case "interact", "attack" -> entityAction(w[0], online(arg(w, 1, w[0] + " <player> <text>")),
                    rest(line, w[0] + " <player> <text>").trim());
            case "tp" -> {
                StandInPlayer p = online(arg(w, 1, "tp <player> <x> <y> <z>"));
                Location to = new Location(world, Double.parseDouble(arg(w, 2, "tp <player> <x> <y> <z>")),
                        Double.parseDouble(arg(w, 3, "tp <player> <x> <y> <z>")),
                        Double.parseDouble(arg(w, 4, "tp <player> <x> <y> <z>")));
                p.setLocation(to);
                print("[server] " + p.getName() + " teleported to " + describe(to));
            }
            case "die" -> die(online(arg(w, 1, "die <player>")));
            case "quit" -> quit(arg(w, 1, "quit <player>"));
            case "time" -> {
                world.setTime(Long.parseLong(arg(w, 1, "time <ticks>")));
                print("[world] time " + world.getTime());
            }
            case "wait" -> waitSeconds(Double.parseDouble(arg(w, 1, "wait <seconds>")));
            case "inv" -> {
                StandInPlayer p = online(arg(w, 1, "inv <player>"));
                print("[" + p.getName() + "] inventory:");
                if (printSlots(p.getInventory()) == 0) {
                    print("  (empty)");
                }
            }
            case "entities" -> {
                List<StandInEntity> list = getEntities();
                print("[world] " + list.size() + " entities");
                list.forEach(e -> print("  " + e.describe()));
            }
            case "stop" -> stop();
            default -> print("[server] unknown line: " + line);
        }
    }

    private void inventoryAction(String action, StandInPlayer player, int slot) {
        StandInView view = player.getOpenView();
        if (view == null) {
            throw new IllegalStateException(player.getName() + " has no menu open");
        }
        if (slot < 0 || slot >= view.getTopInventory().getSize()) {
            throw new IllegalArgumentException("slot " + slot + " is outside the menu");
        }
        // Only the event is fired, and no items move whether or not it is cancelled. A real server
        // carries out an uncancelled click or drag.
        Event event = action.equals("click")
                ? new InventoryClickEvent(view, InventoryType.SlotType.CONTAINER, slot, ClickType.LEFT,
                        InventoryAction.PICKUP_ALL)
                : new InventoryDragEvent(view, null, new ItemStack(Material.AIR), false,
                        Map.of(slot, new ItemStack(Material.AIR)));
        pluginManager.callEvent(event);
        player.say(action + " " + slot + (((Cancellable) event).isCancelled() ? " cancelled" : " not cancelled"));
    }

    private void entityAction(String action, StandInPlayer player, String text) {
        String needle = text.toLowerCase(Locale.ROOT);
        StandInEntity target = getEntities().stream()
                .filter(e -> e.getCustomName() != null
                        && ChatColor.stripColor(e.getCustomName()).toLowerCase(Locale.ROOT).contains(needle)
                        || e.getUniqueId().toString().startsWith(needle))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no entity matches \"" + text + "\""));
        // The event's outcome is only reported, with the damage fixed at 1.0. A real server would
        // apply an uncancelled hit or interaction.
        Event event = action.equals("interact") ? new PlayerInteractEntityEvent(player, target)
                : new EntityDamageByEntityEvent(player, target, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1.0);
        pluginManager.callEvent(event);
        player.say(action + " " + target.describe()
                + (((Cancellable) event).isCancelled() ? " cancelled" : " not cancelled"));
    }

    private void die(StandInPlayer player) {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null) {
                drops.add(item.clone());
            }
        }
        pluginManager.callEvent(new PlayerDeathEvent(player, drops, 0, player.getName() + " died"));
        ((StandInInventory) player.getInventory()).clear();
        player.closeInventory();
        player.say("dies, " + drops.size() + " drops left");
        for (ItemStack drop : drops) {
            world.dropItemNaturally(player.getLocation(), drop);
        }
    }

    private static String arg(String[] words, int index, String usage) {
        if (words.length <= index) {
            throw new IllegalArgumentException("usage: " + usage);
        }
        return words[index];
    }

    /** What follows the first two words, trailing spaces kept; for "as" and "tab" it must start with a slash. */
    private static String rest(String line, String usage) {
        Matcher m = AFTER_TWO_WORDS.matcher(line);
        if (!m.matches() || (usage.contains(" /") && !m.group(1).startsWith("/"))) {
            throw new IllegalArgumentException("usage: " + usage);
        }
        return m.group(1);
    }

    private CommandSender sender(String name) {
        Player player = getPlayerExact(name);
        if (player == null && name.equalsIgnoreCase("console")) {
            return console;
        }
        return online(name);
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = (StandInPlayer) getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    // ---- printing ----

    /** Prints one line to the server's output, colour codes stripped. */
    public void print(String line) {
        synchronized (out) {
            out.println(ChatColor.stripColor(line));
            out.flush();
        }
    }

    /** Prints an error line and the stack trace (to standard error). */
    void report(String message, Throwable ex) {
        print("[server] " + message + ": " + ex);
        ex.printStackTrace(System.err);
    }

    int printSlots(Inventory inventory) {
        ItemStack[] contents = inventory.getContents();
        int filled = 0;
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null) {
                print("  " + i + ": " + describe(contents[i]));
                filled++;
            }
        }
        return filled;
    }

    /** {@code BUNDLE x1 "name" | lore line | lore line} */
    public static String describe(ItemStack item) {
        StringBuilder sb = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) {
            sb.append(" \"").append(meta.getDisplayName()).append('"');
        }
        if (meta != null && meta.hasLore()) {
            meta.getLore().forEach(l -> sb.append(" | ").append(l));
        }
        return ChatColor.stripColor(sb.toString());
    }

    static String describe(Location l) {
        return l.getX() + " " + l.getY() + " " + l.getZ();
    }

    Logger newLogger(String prefix) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        SimpleFormatter formatter = new SimpleFormatter();
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel().intValue() >= Level.WARNING.intValue()
                        ? record.getLevel().getName() + ": " : "";
                Throwable thrown = record.getThrown();
                print("[" + prefix + "] " + level + formatter.formatMessage(record)
                        + (thrown != null ? ": " + thrown : ""));
                if (thrown != null) {
                    thrown.printStackTrace(System.err);
                }
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
            }
        });
        return log;
    }

    // ---- what the server keeps ----

    void addEntity(StandInEntity entity) {
        synchronized (entities) {
            entities.put(entity.getUniqueId(), entity);
        }
    }

    void removeEntity(StandInEntity entity) {
        StandInEntity removed;
        synchronized (entities) {
            removed = entities.remove(entity.getUniqueId());
        }
        if (removed != null) {
            print("[world] removed " + removed.describe());
        }
    }

    /** Like a real server's playerdata: inventory, position and experience survive quit and restart. */
    private void savePlayerData(StandInPlayer player) {
        YamlConfiguration data = new YamlConfiguration();
        data.set("name", player.getName());
        Location l = player.getLocation();
        data.set("location", List.of(l.getX(), l.getY(), l.getZ()));
        data.set("exp", player.getTotalExp());
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null) {
                data.set("inventory." + i, contents[i]);
            }
        }
        try {
            data.save(playerFile(player.getUniqueId()));
        } catch (IOException ex) {
            report("Could not save player data of " + player.getName(), ex);
        }
    }

    private void loadPlayerData(StandInPlayer player) {
        YamlConfiguration data = YamlConfiguration.loadConfiguration(playerFile(player.getUniqueId()));
        List<?> xyz = data.getList("location");
        if (xyz != null && xyz.size() == 3) {
            player.setLocation(new Location(world, ((Number) xyz.get(0)).doubleValue(),
                    ((Number) xyz.get(1)).doubleValue(), ((Number) xyz.get(2)).doubleValue()));
        }
        player.setTotalExp(data.getInt("exp"));
        ConfigurationSection inventory = data.getConfigurationSection("inventory");
        if (inventory != null) {
            for (String slot : inventory.getKeys(false)) {
                if (inventory.get(slot) instanceof ItemStack item) {
                    player.getInventory().setItem(Integer.parseInt(slot), item);
                }
            }
        }
    }

    private File playerFile(UUID id) {
        return new File(folder, "playerdata/" + id + ".yml");
    }

    boolean hasPermission(StandInPlayer player, String permission) {
        return pluginManager.hasPermission(player.isOp(),
                grants.getOrDefault(player.getName().toLowerCase(Locale.ROOT), Map.of()), permission);
    }

    // ---- org.bukkit.Server ----

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInPluginManager getServicesManager() {
        return pluginManager;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return pluginManager.getCommand(name);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException(
                    "Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new StandInInventory(owner, size, title);
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // Colour, style and flags are ignored here; Bukkit's boss bar keeps them.
        return new StandInBossBar(this, title);
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    @Override
    public World getWorld(String name) {
        // Name matching is case-sensitive here, whereas a real server looks worlds up ignoring
        // case.
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public Player getPlayer(UUID id) {
        synchronized (players) {
            return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
        }
    }

    @Override
    public Player getPlayerExact(String name) {
        synchronized (players) {
            return players.get(name.toLowerCase(Locale.ROOT));
        }
    }

    @Override
    public Entity getEntity(UUID uuid) {
        synchronized (entities) {
            StandInEntity entity = entities.get(uuid);
            if (entity != null) {
                return entity;
            }
        }
        return getPlayer(uuid);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        if (online != null) {
            return online;
        }
        String name = seenNames.computeIfAbsent(id,
                k -> YamlConfiguration.loadConfiguration(playerFile(k)).getString("name"));
        return new OfflinePlayer() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public boolean isOnline() {
                return false;
            }

            @Override
            public boolean isOp() {
                // This is always false, even for a player who is op, whereas a real server reports
                // operator status from its ops list.
                return false;
            }
        };
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** The console: every permission; what it is told is printed as "[console] ...". */
    private final class ConsoleSender implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            for (String line : String.valueOf(message).split("\n", -1)) {
                print("[console] " + line);
            }
        }

        @Override
        public boolean hasPermission(String name) {
            // Every permission is granted here, even one declared with default false or not op. On
            // a real server the console is an operator whose permissions still follow those
            // defaults.
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean isOp() {
            return true;
        }
    }
}

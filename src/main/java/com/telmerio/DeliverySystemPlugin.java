package com.telmerio;

import com.telmerio.api.DeliverySystemAPI;
import com.telmerio.api.DeliverySystemAPIImpl;
import com.telmerio.commands.DeliveryAdminCommand;
import com.telmerio.commands.DeliveryCommand;
import com.telmerio.gui.ActiveMissionGUI;
import com.telmerio.gui.AvailableMissionsGUI;
import com.telmerio.gui.GUIListener;
import com.telmerio.gui.HistoryGUI;
import com.telmerio.gui.LeaderboardGUI;
import com.telmerio.gui.StatsGUI;
import com.telmerio.listener.NPCInteractListener;
import com.telmerio.listener.PlayerLifecycleListener;
import com.telmerio.manager.CooldownManager;
import com.telmerio.manager.EconomyManager;
import com.telmerio.manager.LevelManager;
import com.telmerio.manager.MissionManager;
import com.telmerio.manager.NotificationManager;
import com.telmerio.manager.PackageManager;
import com.telmerio.manager.RewardManager;
import com.telmerio.npc.NPCManager;
import com.telmerio.storage.StorageManager;
import com.telmerio.util.MessagesManager;
import com.telmerio.util.PDCKeys;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Classe principale del plugin DeliverySystem.
 *
 * <p>Ordine di inizializzazione:
 * <ol>
 *   <li>Config + storage (sincrono - garantisce DB pronto prima dei manager)</li>
 *   <li>Manager che leggono/scrivono DB</li>
 *   <li>NPC + missioni al primo tick</li>
 * </ol>
 *
 * <p>Shutdown ordinato: missioni -> NPC -> storage.
 *
 * <h3>API pubblica</h3>
 * <p>Plugin esterni possono accedere all'API tramite:
 * <pre>{@code
 * DeliverySystemAPI api = Bukkit.getServicesManager()
 *     .load(DeliverySystemAPI.class);
 * }</pre>
 * Se il service non e' registrato (plugin DeliverySystem disabilitato), {@code load}
 * ritorna {@code null}.
 */
public final class DeliverySystemPlugin extends JavaPlugin {

    // Manager di infrastruttura
    private PDCKeys keys;
    private MessagesManager messagesManager;
    private StorageManager storageManager;

    // Manager di dominio
    private NPCManager npcManager;
    private PackageManager packageManager;
    private EconomyManager economyManager;
    private LevelManager levelManager;
    private RewardManager rewardManager;
    private CooldownManager cooldownManager;
    private NotificationManager notificationManager;
    private MissionManager missionManager;

    // API pubblica registrata come service
    private DeliverySystemAPI api;

    @Override
    public void onEnable() {
        // 1. Config e infrastruttura base
        saveDefaultConfig();
        this.keys = new PDCKeys(this);
        this.messagesManager = new MessagesManager(this);
        messagesManager.load();

        // 2. Storage - inizializzato prima di tutto il resto per garantire DB pronto
        this.storageManager = new StorageManager(this);
        // If storage fails, the plugin disables itself and returns before any manager, command or
        // listener exists; onDisable then sees null managers, which is why it null-checks each
        // one.
        try {
            storageManager.initialize();
        } catch (Exception ex) {
            getLogger().severe("Impossibile inizializzare lo storage: " + ex.getMessage());
            ex.printStackTrace();
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // 3. Manager di domain
        this.npcManager          = new NPCManager(this, storageManager, keys);
        this.packageManager      = new PackageManager(this, keys);
        this.economyManager      = new EconomyManager(this);
        // setup() is called again by reloadAll, so it must tolerate being invoked more than once.
        this.economyManager.setup();
        this.levelManager        = new LevelManager(this);
        this.rewardManager       = new RewardManager(this, economyManager, levelManager);
        this.cooldownManager     = new CooldownManager(this);
        this.notificationManager = new NotificationManager(this);
        // MissionManager needs every other domain manager, so it has to be constructed last.
        this.missionManager      = new MissionManager(this, storageManager, npcManager,
                packageManager, rewardManager, cooldownManager, levelManager,
                notificationManager);

        // 4. API pubblica - registrata nel ServicesManager
        this.api = new DeliverySystemAPIImpl(missionManager, storageManager);
        // The API is registered before NPCs and missions are loaded, so an external caller
        // querying it during this same enable call sees no missions yet.
        getServer().getServicesManager().register(DeliverySystemAPI.class, api, this,
                ServicePriority.Normal);

        // 5. Carica e spawna NPC + missioni attive (sincrono al primo tick)
        getServer().getScheduler().runTask(this, () -> {
            // NPCs are loaded before missions, because missions reference sender and receiver NPCs
            // by id.
            npcManager.loadAndSpawnAll();
            missionManager.loadInitial();
            // Periodic tasks start only after the initial load, so they never run against an empty
            // mission set.
            missionManager.startTasks();
        });

        // 6. GUI
        AvailableMissionsGUI availableGUI = new AvailableMissionsGUI(this, npcManager);
        ActiveMissionGUI activeGUI        = new ActiveMissionGUI(this, npcManager);
        StatsGUI statsGUI                 = new StatsGUI(this, levelManager);
        HistoryGUI historyGUI             = new HistoryGUI(this);
        LeaderboardGUI leaderboardGUI     = new LeaderboardGUI(this);

        // 7. Comandi
        DeliveryCommand deliveryCommand = new DeliveryCommand(this, missionManager,
                messagesManager, levelManager, availableGUI, activeGUI,
                statsGUI, historyGUI, leaderboardGUI);
        // getCommand returns null when the command is not declared in plugin.yml, so this line
        // requires "delivery" and "deliveryadmin" to be declared there.
        getCommand("delivery").setExecutor(deliveryCommand);
        getCommand("delivery").setTabCompleter(deliveryCommand);

        DeliveryAdminCommand adminCommand = new DeliveryAdminCommand(this,
                missionManager, npcManager, messagesManager);
        getCommand("deliveryadmin").setExecutor(adminCommand);
        getCommand("deliveryadmin").setTabCompleter(adminCommand);

        // 8. Listener
        getServer().getPluginManager().registerEvents(
                new GUIListener(this, missionManager, availableGUI, activeGUI, historyGUI),
                this);
        getServer().getPluginManager().registerEvents(
                new NPCInteractListener(missionManager, npcManager, packageManager,
                        messagesManager, activeGUI),
                this);
        getServer().getPluginManager().registerEvents(
                new PlayerLifecycleListener(this, missionManager, notificationManager,
                        packageManager),
                this);

        getLogger().info("DeliverySystem abilitato con successo. Storage: "
                + storageManager.getType());
    }

    @Override
    public void onDisable() {
        // Ordine di shutdown:
        // 1. Ferma i task periodici
        if (missionManager != null) {
            // Tasks are stopped first so that no periodic job writes while the final flush is
            // running.
            missionManager.stopTasks();
            // 2. Forza il flush sincrono con il DB ancora connesso
            missionManager.flushAllSync();
        }
        // 3. Rimuovi gli NPC
        if (npcManager != null) {
            // NPCs are despawned after the flush so that mission data referencing them is already
            // saved.
            npcManager.despawnAll();
        }
        // 4. Chiudi storage dopo che tutte le scritture sono completate
        if (storageManager != null) {
            // Storage is closed last, once every synchronous write above has completed.
            storageManager.shutdown();
        }
        getLogger().info("DeliverySystem disabilitato correttamente.");
    }

    /** Ricarica configurazione, messaggi, livelli ed economia. */
    public void reloadAll() {
        // Reloading does not rebuild storage, NPCs or missions; changes to those settings need a
        // full restart.
        reloadConfig();
        messagesManager.load();
        levelManager.reload();
        economyManager.setup();
    }

    public DeliverySystemAPI getAPI() { return api; }
    public PDCKeys getKeys() { return keys; }
    public MessagesManager getMessagesManager() { return messagesManager; }
    public StorageManager getStorageManager() { return storageManager; }
    public NPCManager getNpcManager() { return npcManager; }
    public PackageManager getPackageManager() { return packageManager; }
    public MissionManager getMissionManager() { return missionManager; }
    public LevelManager getLevelManager() { return levelManager; }
    public EconomyManager getEconomyManager() { return economyManager; }
}

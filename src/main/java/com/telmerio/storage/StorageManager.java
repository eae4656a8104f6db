/*
 * Reads storage.type from the plugin config, builds the matching StorageProvider under the plugin
 * data folder and initializes it; MYSQL logs a warning and falls through to the SQLite branch.
 */
package com.telmerio.storage;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Fabbrica che crea il backend di storage configurato e si occupa della sua inizializzazione.
 * L'implementazione MySQL non e' ancora presente: il tipo resta riconosciuto, ma
 * avvisa l'amministratore e ripiega su SQLite.
 */
public final class StorageManager {

    private final Plugin plugin;
    private StorageProvider provider;
    private StorageType type;

    public StorageManager(Plugin plugin) {
        this.plugin = plugin;
    }

    public void initialize() throws Exception {
        FileConfiguration config = plugin.getConfig();
        // Missing or unrecognised values become SQLITE through StorageType.fromString.
        this.type = StorageType.fromString(config.getString("storage.type", "SQLITE"));

        // Each task is handed to the Bukkit scheduler as an asynchronous task.
        Executor asyncExecutor = command -> plugin.getServer().getScheduler().runTaskAsynchronously(plugin, command);
        Logger logger = plugin.getLogger();

        switch (type) {
            case YAML:
                provider = new YamlStorageProvider(
                        new File(plugin.getDataFolder(), "data"), asyncExecutor, logger);
                break;
            case MYSQL:
                logger.warning("Il backend MYSQL non \u00e8 ancora implementato in questa versione: uso SQLite come fallback.");
                // cade intenzionalmente nel blocco SQLite
            case SQLITE:
            default:
                // Resolved inside the plugin data folder, with database.db as the default name.
                String fileName = config.getString("storage.sqlite.file", "database.db");
                provider = new SQLiteStorageProvider(
                        new File(plugin.getDataFolder(), fileName), asyncExecutor, logger);
                break;
        }

        // One initialize call after the switch serves every branch; any exception propagates to
        // the caller.
        provider.initialize();
    }

    public void shutdown() {
        // Does nothing when initialize never created a provider.
        if (provider != null) {
            provider.shutdown();
        }
    }

    public StorageProvider getProvider() {
        return provider;
    }

    public StorageType getType() {
        return type;
    }
}

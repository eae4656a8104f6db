package com.telmerio.util;

import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Messaggi per i giocatori, letti da config.yml sotto {@code messages.<chiave>}.
 * I segnaposto {@code {nome}} vengono sostituiti e i codici colore tradotti.
 */
public final class MessagesManager {

    private final Plugin plugin;
    /**
     * Starts empty so that send before load prints keys instead of failing.
     */
    private ConfigurationSection messages = new MemoryConfiguration();

    public MessagesManager(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Rilegge la sezione dei messaggi dalla config corrente. */
    public void load() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("messages");
        // Without a messages section, every key is sent as itself.
        messages = section != null ? section : new MemoryConfiguration();
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        // A key missing from the config is sent as the key itself, so the gap is visible.
        String text = messages.getString(key, key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Entries are replaced one at a time, so a value that itself contains "{name}" can be
            // replaced again by a later entry.
            text = text.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        // Colors are translated after substitution, so '&' codes inside placeholder values are
        // translated too.
        MessageUtil.send(sender, text);
    }
}

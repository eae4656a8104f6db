package com.telmerio.manager;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Pagamenti in denaro tramite l'economia di Vault. Senza Vault o senza un plugin di economia
 * il denaro non viene pagato, ma il plugin resta attivo.
 */
public final class EconomyManager {

    private final Plugin plugin;
    private Economy economy;

    public EconomyManager(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Cerca il provider di Economy; puo' essere richiamato al reload. */
    public void setup() {
        // Cleared first so that a reload finding no Vault or no provider stops payments instead of
        // keeping the previous provider.
        economy = null;
        try {
            // Vault's classes are looked up by name first, so a server without Vault never touches
            // the Economy type below.
            Class.forName("net.milkbowl.vault.economy.Economy");
        } catch (ClassNotFoundException ex) {
            plugin.getLogger().warning("Vault non trovato: le ricompense in denaro sono disattivate.");
            return;
        }
        // The services manager returns null when no plugin has registered an Economy provider.
        economy = plugin.getServer().getServicesManager().load(Economy.class);
        if (economy == null) {
            plugin.getLogger().warning("Nessuna economia registrata in Vault: le ricompense in denaro sono disattivate.");
        }
    }

    public void deposit(Player player, double amount) {
        // Without a provider the payment is dropped silently, and the amount is not checked here.
        if (economy == null) return;
        economy.depositPlayer(player, amount);
    }
}

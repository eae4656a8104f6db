package com.telmerio.util;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/**
 * Utility statiche per i testi: codici colore con '&', invio messaggi e formato dei tempi.
 */
public final class MessageUtil {

    private MessageUtil() {
    }

    /** Traduce i codici colore '&' (es. "&a") nei codici del gioco. */
    public static String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    public static void send(CommandSender sender, String text) {
        sender.sendMessage(color(text));
    }

    /** Secondi in minuti e secondi leggibili: 600 diventa "10:00", 65 diventa "1:05". */
    public static String formatTime(long seconds) {
        // There is no hours field, so 3600 gives "60:00".
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}

// Stand-in for Paper 1.20.4's org.bukkit.event.player.PlayerQuitEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    /**
     * Paper keeps quitMessage, but this stub drops it.
     */
    public PlayerQuitEvent(Player who, String quitMessage) {
        super(who);
    }
}

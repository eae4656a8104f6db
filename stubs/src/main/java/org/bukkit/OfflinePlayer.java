// Stand-in for Paper 1.20.4's org.bukkit.OfflinePlayer: only the members DeliverySystem calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean isOp();
}

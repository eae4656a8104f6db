// Stand-in for Paper 1.20.4's org.bukkit.command.CommandSender: only the members DeliverySystem calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();

    boolean isOp();
}

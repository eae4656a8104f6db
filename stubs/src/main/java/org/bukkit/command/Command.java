// Stand-in for Paper 1.20.4's org.bukkit.command.Command: only the members DeliverySystem and the stand-in call.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /**
     * Paper suggests matching online player names; this stub suggests none.
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return List.of();
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getClass().getName() + '(' + name + ')';
    }
}

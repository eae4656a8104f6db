// Stand-in for Paper 1.20.4's org.bukkit.configuration.MemoryConfiguration: a root section kept in memory.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection {
    public MemoryConfiguration() {
    }
}

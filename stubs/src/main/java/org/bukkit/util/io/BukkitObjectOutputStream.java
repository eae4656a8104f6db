// Stand-in for Paper 1.20.4's org.bukkit.util.io.BukkitObjectOutputStream (items are Serializable here).
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        // Unlike Bukkit, objects are written as they are, not replaced by their serialized map.
        super(out);
    }
}

// Stand-in for Paper 1.20.4's org.bukkit.util.io.BukkitObjectInputStream (items are Serializable here).
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class BukkitObjectInputStream extends ObjectInputStream {
    public BukkitObjectInputStream(InputStream in) throws IOException {
        // Unlike Bukkit, no object is resolved back from its serialized map.
        super(in);
    }
}

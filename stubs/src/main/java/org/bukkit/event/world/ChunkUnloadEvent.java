// Stand-in for Paper 1.20.4's org.bukkit.event.world.ChunkUnloadEvent: exists for DeliverySystem's handler;
// the stand-in has no chunks and never fires it.
package org.bukkit.event.world;

import org.bukkit.event.Event;

public class ChunkUnloadEvent extends Event {
    private ChunkUnloadEvent() {
    }
}

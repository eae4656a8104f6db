// Stand-in for Paper 1.20.4's org.bukkit.event.Event: the base of every event
// (the stand-in dispatches by type, without HandlerLists).
package org.bukkit.event;

public abstract class Event {
    public Event() {
    }
}

/*
 * Keeps a position as a world name plus coordinates and rotation, so it can be stored while the
 * world is not loaded. It converts to and from a Bukkit Location (toBukkit gives null while the
 * world is missing), to and from one ';'-separated string, and to a short rounded text for chat.
 * Instances are immutable, and the only way to build one is through fromBukkit or deserialize.
 */
package com.telmerio.model;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Posizione salvabile indipendente dal mondo caricato: nome del mondo, coordinate, yaw e pitch.
 */
public final class SimpleLocation {

    private final String world;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;

    private SimpleLocation(String world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public static SimpleLocation fromBukkit(Location location) {
        // Needs a Location that has a world, because getWorld() is dereferenced with no null
        // check.
        return new SimpleLocation(location.getWorld().getName(), location.getX(), location.getY(),
                location.getZ(), location.getYaw(), location.getPitch());
    }

    /** Null finche' il mondo non e' caricato. */
    public Location toBukkit() {
        World bukkitWorld = Bukkit.getWorld(world);
        if (bukkitWorld == null) return null;
        return new Location(bukkitWorld, x, y, z, yaw, pitch);
    }

    /** Formato "mondo;x;y;z;yaw;pitch", letto da {@link #deserialize(String)}. */
    public String serialize() {
        // Numbers use Java's default text form, so a point at 120, 64, -35 with no rotation in
        // world "world" becomes "world;120.0;64.0;-35.0;0.0;0.0".
        return world + ";" + x + ";" + y + ";" + z + ";" + yaw + ";" + pitch;
    }

    public static SimpleLocation deserialize(String raw) {
        // Expects the six fields that serialize writes: fewer fields throw
        // ArrayIndexOutOfBoundsException, and a field that is not a number throws
        // NumberFormatException.
        String[] parts = raw.split(";");
        return new SimpleLocation(parts[0], Double.parseDouble(parts[1]), Double.parseDouble(parts[2]),
                Double.parseDouble(parts[3]), Float.parseFloat(parts[4]), Float.parseFloat(parts[5]));
    }

    public double distance(SimpleLocation other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public String getWorld() {
        return world;
    }

    /** Testo per i giocatori, es. "world (120, 64, -35)". */
    @Override
    public String toString() {
        // Math.round rounds halves upward, so x = 120.4 shows as 120 and z = -35.5 shows as -35.
        return world + " (" + Math.round(x) + ", " + Math.round(y) + ", " + Math.round(z) + ")";
    }
}

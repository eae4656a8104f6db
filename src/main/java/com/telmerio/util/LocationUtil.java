package com.telmerio.util;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;

/**
 * Calcoli sulle posizioni per la generazione delle missioni.
 */
public final class LocationUtil {

    private LocationUtil() {
    }

    /**
     * Punto nello stesso mondo, ad angolo casuale e a distanza orizzontale casuale tra min e max;
     * l'altezza resta quella del centro.
     */
    public static Location randomDestination(Location center, double min, double max) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // The angle lies in [0, 2π), so every direction can come out.
        double angle = random.nextDouble(2 * Math.PI);
        // The distance lies in [min, max). With min 50 and max 400 the point is 50 to just under
        // 400 blocks away.
        double distance = min + random.nextDouble() * (max - min);
        // Yaw and pitch of the result are 0, and only x and z move.
        return new Location(center.getWorld(),
                center.getX() + Math.cos(angle) * distance,
                center.getY(),
                center.getZ() + Math.sin(angle) * distance);
    }

    /** Distanza sul piano x/z, ignorando l'altezza. */
    public static double horizontalDistance(Location a, Location b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }
}

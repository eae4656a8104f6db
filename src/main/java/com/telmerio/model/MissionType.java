/*
 * Kinds of delivery mission. Each kind has a permission node string, a night-only flag and a flag
 * that hides the destination until acceptance. fromString parses text case-insensitively and falls
 * back to NORMAL.
 */
package com.telmerio.model;

/**
 * Tipologia della missione di consegna. Ogni tipo ha regole specifiche
 * (es. permesso necessario, finestra oraria...).
 */
public enum MissionType {
    NORMAL("", false, false),
    URGENT("deliverysystem.mission.urgent", false, false),
    FRAGILE("deliverysystem.mission.fragile", false, false),
    VALUABLE("deliverysystem.mission.valuable", false, false),
    /**
     * NIGHT is the only type marked night-only, and SECRET the only one hiding its destination;
     * PackageManager masks the package's destination lore for SECRET.
     */
    NIGHT("deliverysystem.mission.night", true, false),
    SECRET("deliverysystem.mission.secret", false, true);

    private final String permission;
    private final boolean onlyAtNight;
    private final boolean hideDestinationUntilAccepted;

    MissionType(String permission, boolean onlyAtNight, boolean hideDestinationUntilAccepted) {
        this.permission = permission;
        this.onlyAtNight = onlyAtNight;
        this.hideDestinationUntilAccepted = hideDestinationUntilAccepted;
    }

    public String getPermission() {
        return permission;
    }

    public boolean requiresNight() {
        return onlyAtNight;
    }

    public boolean hidesDestinationUntilAccepted() {
        return hideDestinationUntilAccepted;
    }

    public static MissionType fromString(String value) {
        if (value == null) {
            return NORMAL;
        }
        try {
            // Input is trimmed and upper-cased, so " secret " gives SECRET; null or an unknown
            // name gives NORMAL.
            return MissionType.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return NORMAL;
        }
    }
}

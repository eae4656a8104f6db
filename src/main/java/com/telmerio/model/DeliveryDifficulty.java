/*
 * Four difficulty levels, each carrying fallback values for maximum distance, reward multiplier
 * and courier-experience reward, used when config does not override them. fromString turns text
 * into a level and falls back to NORMAL.
 */
package com.telmerio.model;

/**
 * Livelli di difficoltà di una consegna. Ogni livello ha ricompense e limiti di
 * distanza differenti, letti dal config ma con fallback predefiniti.
 */
public enum DeliveryDifficulty {
    /**
     * Arguments are max distance, reward multiplier and experience reward; HARD means 400, x2.2
     * and 35.
     */
    EASY(100, 1.0, 10),
    NORMAL(250, 1.5, 20),
    HARD(400, 2.2, 35),
    EXTREME(800, 3.0, 60);

    private final int defaultMaxDistance;
    private final double defaultRewardMultiplier;
    private final int defaultExpReward;

    DeliveryDifficulty(int defaultMaxDistance, double defaultRewardMultiplier, int defaultExpReward) {
        this.defaultMaxDistance = defaultMaxDistance;
        this.defaultRewardMultiplier = defaultRewardMultiplier;
        this.defaultExpReward = defaultExpReward;
    }

    public int getDefaultMaxDistance() {
        return defaultMaxDistance;
    }

    public double getDefaultRewardMultiplier() {
        return defaultRewardMultiplier;
    }

    public int getDefaultExpReward() {
        return defaultExpReward;
    }

    public static DeliveryDifficulty fromString(String value) {
        if (value == null) {
            return NORMAL;
        }
        try {
            // Input is trimmed and upper-cased, so " hard " gives HARD; null or an unknown name
            // gives NORMAL.
            return DeliveryDifficulty.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return NORMAL;
        }
    }
}

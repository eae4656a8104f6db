/*
 * Immutable summary of one finished mission, holding its id, type, difficulty, final status, money
 * and experience earned, and a timestamp. All of these are set once in the constructor and only
 * read through getters afterward; PlayerCourierData keeps a newest-first list of them.
 */
package com.telmerio.model;

import java.util.UUID;

/**
 * Riassunto di una missione conclusa, per lo storico personale del fattorino.
 */
public final class DeliveryHistoryEntry {
    private final UUID missionId;
    private final MissionType type;
    private final DeliveryDifficulty difficulty;
    private final MissionStatus finalStatus;
    private final double moneyEarned;
    private final int expEarned;
    private final long timestamp;

    /**
     * Values are stored as given with no checks, so null ids, types or statuses are accepted.
     */
    public DeliveryHistoryEntry(UUID missionId, MissionType type, DeliveryDifficulty difficulty,
                                MissionStatus finalStatus, double moneyEarned, int expEarned, long timestamp) {
        this.missionId = missionId;
        this.type = type;
        this.difficulty = difficulty;
        this.finalStatus = finalStatus;
        this.moneyEarned = moneyEarned;
        this.expEarned = expEarned;
        this.timestamp = timestamp;
    }

    public UUID getMissionId() {
        return missionId;
    }

    public MissionType getType() {
        return type;
    }

    public DeliveryDifficulty getDifficulty() {
        return difficulty;
    }

    public MissionStatus getFinalStatus() {
        return finalStatus;
    }

    public double getMoneyEarned() {
        return moneyEarned;
    }

    public int getExpEarned() {
        return expEarned;
    }

    public long getTimestamp() {
        return timestamp;
    }
}

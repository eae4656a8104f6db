/*
 * Holds one delivery mission. Its identity, NPCs, route, distance, difficulty, reward and time
 * limit are fixed at construction, while status, assigned player and accept/complete times are
 * mutable. Status starts as AVAILABLE and changes only through setStatus; this class does not
 * check which transitions are allowed. The timer starts from acceptedAt. Until that holds a
 * positive millisecond time, getExpiresAt returns -1, getRemainingSeconds reports the full limit,
 * and isExpired is false.
 */
package com.telmerio.model;

import java.util.UUID;

/**
 * Rappresenta UNA missione di consegna: da quale NPC parte, a quale NPC
 * arriva, a quale distanza, che tipo è, quanto vale, quanto tempo ha.
 */
public final class DeliveryMission {
    private final UUID missionId;
    /**
     * A separate id from missionId; PackageManager writes both into the package item and uses the
     * package id for its short display number.
     */
    private final UUID packageId;
    private final MissionType type;
    private final DeliveryDifficulty difficulty;

    private final String senderNpcId;
    private final String receiverNpcId;

    private final SimpleLocation origin;
    private final SimpleLocation destination;

    private final double distance;
    private final long createdAt;
    /**
     * Stored in seconds and multiplied by 1000 in getExpiresAt to match the millisecond
     * timestamps.
     */
    private final long timeLimitSeconds;
    private final DeliveryReward baseReward;

    private MissionStatus status;
    private UUID assignedPlayer;
    /**
     * Milliseconds. The default 0 counts as not accepted, because getExpiresAt treats any value at
     * or below 0 that way.
     */
    private long acceptedAt;
    private long completedAt;

    public DeliveryMission(UUID missionId, UUID packageId, MissionType type, DeliveryDifficulty difficulty,
                           String senderNpcId, String receiverNpcId, SimpleLocation origin,
                           SimpleLocation destination, double distance, long createdAt, long timeLimitSeconds,
                           DeliveryReward baseReward) {
        this.missionId = missionId;
        this.packageId = packageId;
        this.type = type;
        this.difficulty = difficulty;
        this.senderNpcId = senderNpcId;
        this.receiverNpcId = receiverNpcId;
        this.origin = origin;
        this.destination = destination;
        this.distance = distance;
        this.createdAt = createdAt;
        this.timeLimitSeconds = timeLimitSeconds;
        this.baseReward = baseReward;
        this.status = MissionStatus.AVAILABLE;
    }

    public UUID getMissionId() {
        return missionId;
    }

    public UUID getPackageId() {
        return packageId;
    }

    public MissionType getType() {
        return type;
    }

    public DeliveryDifficulty getDifficulty() {
        return difficulty;
    }

    public String getSenderNpcId() {
        return senderNpcId;
    }

    public String getReceiverNpcId() {
        return receiverNpcId;
    }

    public SimpleLocation getOrigin() {
        return origin;
    }

    public SimpleLocation getDestination() {
        return destination;
    }

    public double getDistance() {
        return distance;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getTimeLimitSeconds() {
        return timeLimitSeconds;
    }

    public DeliveryReward getBaseReward() {
        return baseReward;
    }

    public MissionStatus getStatus() {
        return status;
    }

    public void setStatus(MissionStatus status) {
        this.status = status;
    }

    public UUID getAssignedPlayer() {
        return assignedPlayer;
    }

    public void setAssignedPlayer(UUID assignedPlayer) {
        this.assignedPlayer = assignedPlayer;
    }

    public long getAcceptedAt() {
        return acceptedAt;
    }

    public void setAcceptedAt(long acceptedAt) {
        this.acceptedAt = acceptedAt;
    }

    public long getCompletedAt() {
        return completedAt;
    }

    public void setCompletedAt(long completedAt) {
        this.completedAt = completedAt;
    }

    /**
     * @return timestamp (ms) in cui scade il tempo della missione, oppure -1 se
     *         la missione non è ancora stata accettata.
     */
    public long getExpiresAt() {
        if (acceptedAt <= 0L) {
            return -1L; // nessun timer finchè non viene accettata
        }
        // For example, an accept time of 1,000,000 ms and a 300 s limit give an expiry of
        // 1,300,000 ms.
        return acceptedAt + timeLimitSeconds * 1000L;
    }

    public long getRemainingSeconds() {
        long expiresAt = getExpiresAt();
        if (expiresAt < 0) {
            return timeLimitSeconds;
        }
        // Integer division truncates, so 1,999 ms left reports 1 second, and the result stays at 0
        // once the deadline has passed.
        return Math.max(0, (expiresAt - System.currentTimeMillis()) / 1000L);
    }

    public boolean isExpired() {
        long expiresAt = getExpiresAt();
        // The comparison is strict, so the mission is not yet expired at exactly the deadline. An
        // unaccepted mission (-1) is never expired.
        return expiresAt > 0 && System.currentTimeMillis() > expiresAt;
    }
}

/*
 * Mutable progression record for one courier. It holds level and experience, counts of completed,
 * cancelled and failed deliveries, money earned, a cooldown deadline, the active mission id, and a
 * bounded newest-first history. A new record starts at level 1 with zero experience and no
 * cooldown. This class only stores and counts; it does no level calculation, so callers must keep
 * level and experience consistent.
 */
package com.telmerio.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Contiene tutti i dati di progressione di un singolo fattorino (giocatore).
 */
public final class PlayerCourierData {
    /**
     * addHistoryEntry trims the list to this size; setRecentHistory does not apply it.
     */
    public static final int MAX_IN_MEMORY_HISTORY = 50;

    private final UUID playerId;
    private int level;
    private long experience;

    private int completedDeliveries;
    private int cancelledDeliveries;
    private int failedDeliveries;
    private double totalMoneyEarned;

    /**
     * A millisecond timestamp; the default 0 means no cooldown, since the current time is always
     * later.
     */
    private long cooldownExpiresAt;
    private UUID activeMissionId;

    private final List<DeliveryHistoryEntry> recentHistory;

    public PlayerCourierData(UUID playerId) {
        this.playerId = playerId;
        this.level = 1;
        this.experience = 0L;
        this.recentHistory = new ArrayList<>();
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public long getExperience() {
        return experience;
    }

    public void setExperience(long experience) {
        this.experience = experience;
    }

    public void addExperience(long amount) {
        this.experience += amount;
    }

    public int getCompletedDeliveries() {
        return completedDeliveries;
    }

    public void incrementCompleted() {
        this.completedDeliveries++;
    }

    public int getCancelledDeliveries() {
        return cancelledDeliveries;
    }

    public void incrementCancelled() {
        this.cancelledDeliveries++;
    }

    public int getFailedDeliveries() {
        return failedDeliveries;
    }

    public void incrementFailed() {
        this.failedDeliveries++;
    }

    public double getTotalMoneyEarned() {
        return totalMoneyEarned;
    }

    public void addMoneyEarned(double amount) {
        this.totalMoneyEarned += amount;
    }

    public long getCooldownExpiresAt() {
        return cooldownExpiresAt;
    }

    public void setCooldownExpiresAt(long cooldownExpiresAt) {
        this.cooldownExpiresAt = cooldownExpiresAt;
    }

    public boolean isOnCooldown() {
        return System.currentTimeMillis() < cooldownExpiresAt;
    }

    public long getCooldownRemainingSeconds() {
        // Integer division truncates, so 2,500 ms left reports 2 seconds, and a passed deadline
        // reports 0.
        return Math.max(0, (cooldownExpiresAt - System.currentTimeMillis()) / 1000L);
    }

    public UUID getActiveMissionId() {
        return activeMissionId;
    }

    public void setActiveMissionId(UUID activeMissionId) {
        this.activeMissionId = activeMissionId;
    }

    public List<DeliveryHistoryEntry> getRecentHistory() {
        // A read-only view that reflects later additions, not a snapshot.
        return Collections.unmodifiableList(recentHistory);
    }

    public void addHistoryEntry(DeliveryHistoryEntry entry) {
        // The newest entry goes to index 0, so trimming from the end drops the oldest. Adding a
        // 51st entry removes the one at index 50.
        recentHistory.add(0, entry);
        while (recentHistory.size() > MAX_IN_MEMORY_HISTORY) {
            recentHistory.remove(recentHistory.size() - 1);
        }
    }

    /**
     * Replaces the list, keeping the given order; null just clears it.
     */
    public void setRecentHistory(List<DeliveryHistoryEntry> entries) {
        recentHistory.clear();
        if (entries != null) {
            recentHistory.addAll(entries);
        }
    }

    public int getTotalDeliveries() {
        // Only the three terminal counters are summed; an in-progress mission is not counted.
        return completedDeliveries + cancelledDeliveries + failedDeliveries;
    }
}

/*
 * Forwards each public API call to MissionManager, except fetchCourierData, which goes straight to
 * the storage provider. The instance holds no state of its own beyond the two managers it is built
 * with. Results, including nulls and enum outcomes, come back from those managers unchanged, so
 * every rule about mission state lives in MissionManager and the storage layer rather than here.
 */
package com.telmerio.api;

import com.telmerio.manager.MissionManager;
import com.telmerio.model.DeliveryDifficulty;
import com.telmerio.model.DeliveryMission;
import com.telmerio.model.MissionType;
import com.telmerio.model.PlayerCourierData;
import com.telmerio.storage.StorageManager;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;

/**
 * Implementazione dell'API pubblica DeliverySystem.
 */
public final class DeliverySystemAPIImpl implements DeliverySystemAPI {

    private final MissionManager missionManager;
    private final StorageManager storageManager;

    public DeliverySystemAPIImpl(MissionManager missionManager, StorageManager storageManager) {
        this.missionManager = missionManager;
        this.storageManager = storageManager;
    }

    @Override
    public DeliveryMission createDelivery(String senderNpcId,
                                          String receiverNpcId,
                                          MissionType type,
                                          DeliveryDifficulty difficulty) {
        return missionManager.createManualMission(senderNpcId, receiverNpcId, type, difficulty);
    }

    @Override
    public DeliveryMission generateRandomDelivery() {
        return missionManager.generateRandomMission();
    }

    @Override
    public DeliveryMission getDelivery(UUID missionId) {
        // The available missions are searched first and the active ones only on a miss. A mission
        // id found among the available ones is returned from there, and a null from both lookups
        // is returned as null.
        DeliveryMission m = missionManager.getAvailableMission(missionId);
        if (m != null) return m;
        return missionManager.getActiveMissionByMissionId(missionId);
    }

    @Override
    public Collection<DeliveryMission> getAvailableDeliveries() {
        return missionManager.getAvailableMissions();
    }

    @Override
    public DeliveryMission getActiveDelivery(UUID playerId) {
        return missionManager.getActiveMission(playerId);
    }

    @Override
    public MissionManager.AcceptResult assignDelivery(Player player,
                                                      UUID missionId) {
        return missionManager.acceptMission(player, missionId);
    }

    @Override
    public MissionManager.CompleteResult forceCompleteActiveDelivery(Player player) {
        return missionManager.forceCompleteViaAPI(player);
    }

    @Override
    public boolean cancelActiveDelivery(Player player) {
        return missionManager.cancelMission(player);
    }

    @Override
    public PlayerCourierData getCourierData(UUID playerId) {
        // Reads only what MissionManager already holds in memory and does not query storage;
        // callers that need data for a player who may not be cached should use fetchCourierData.
        return missionManager.getPlayerData(playerId);
    }

    @Override
    public CompletableFuture<PlayerCourierData> fetchCourierData(UUID playerId) {
        // Bypasses MissionManager and asks the storage provider directly, so the future reflects
        // what is stored rather than the in-memory copy.
        return storageManager.getProvider().loadPlayerData(playerId);
    }

    @Override
    public CompletableFuture<List<PlayerCourierData>> getLeaderboard() {
        return missionManager.getLeaderboard();
    }
}

/*
 * Declares the persistence operations shared by the storage backends: lifecycle calls, then save,
 * delete and load operations for missions, player data, NPCs and delivery history. Each data
 * operation returns a CompletableFuture, so callers chain on completion instead of waiting, while
 * initialize and shutdown are plain synchronous calls.
 */
package com.telmerio.storage;

import com.telmerio.model.DeliveryHistoryEntry;
import com.telmerio.model.DeliveryMission;
import com.telmerio.model.DeliveryNPCData;
import com.telmerio.model.PlayerCourierData;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Contratto comune per tutti i backend di persistenza.
 * Ogni operazione restituisce un {@link CompletableFuture}.
 */
public interface StorageProvider {

    void initialize() throws Exception;

    void shutdown();

    // --- Missioni ---

    CompletableFuture<Void> saveMission(DeliveryMission mission);

    CompletableFuture<Void> deleteMission(UUID missionId);

    CompletableFuture<List<DeliveryMission>> loadAllMissions();

    // --- Giocatori ---

    CompletableFuture<Void> savePlayerData(PlayerCourierData data);

    CompletableFuture<PlayerCourierData> loadPlayerData(UUID playerId);

    CompletableFuture<List<PlayerCourierData>> loadAllPlayerData();

    // --- NPC ---

    CompletableFuture<Void> saveNPC(DeliveryNPCData npc);

    CompletableFuture<Void> deleteNPC(String npcId);

    CompletableFuture<List<DeliveryNPCData>> loadAllNPCs();

    // --- Cronologia ---

    CompletableFuture<Void> appendHistoryEntry(UUID playerId, DeliveryHistoryEntry entry);

    /**
     * limit and offset page through one player's history; the SQLite backend returns newest
     * entries first.
     */
    CompletableFuture<List<DeliveryHistoryEntry>> loadHistory(UUID playerId, int limit, int offset);
}

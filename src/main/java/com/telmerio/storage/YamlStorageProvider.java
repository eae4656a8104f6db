/*
 * Persists courier missions, NPCs and per-player courier data as YAML files under one data folder:
 * missions.yml and npcs.yml each hold one top-level section per id, and players/ holds one
 * <uuid>.yml per player. initialize must run first, because it assigns the File fields that every
 * other method reads and locks on. Each write loads the whole file, changes one section or key and
 * saves it back. That read-modify-write runs on the supplied executor while holding a lock tied to
 * the file, so concurrent saves to the same file do not overwrite each other's changes.
 */
package com.telmerio.storage;

import com.telmerio.model.DeliveryDifficulty;
import com.telmerio.model.DeliveryHistoryEntry;
import com.telmerio.model.DeliveryMission;
import com.telmerio.model.DeliveryNPCData;
import com.telmerio.model.DeliveryReward;
import com.telmerio.model.MissionStatus;
import com.telmerio.model.MissionType;
import com.telmerio.model.PlayerCourierData;
import com.telmerio.model.SimpleLocation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public final class YamlStorageProvider implements StorageProvider {

    /**
     * Root folder passed in by the caller; every file below is resolved relative to it.
     */
    private final File dataFolder;
    private final Executor asyncExecutor;
    private final Logger logger;

    /**
     * These three stay null until initialize runs; they also serve as lock objects, so no storage
     * call may happen before initialize.
     */
    private File missionsFile;
    private File npcsFile;
    private File playersFolder;

    public YamlStorageProvider(File dataFolder, Executor asyncExecutor, Logger logger) {
        this.dataFolder = dataFolder;
        this.asyncExecutor = asyncExecutor;
        this.logger = logger;
    }

    @Override
    public void initialize() throws Exception {
        // Creates missing parent folders and empty files, so the load methods always find a file
        // to read. An IOException from createNewFile propagates to the caller of initialize.
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        missionsFile = new File(dataFolder, "missions.yml");
        npcsFile = new File(dataFolder, "npcs.yml");
        playersFolder = new File(dataFolder, "players");
        if (!playersFolder.exists()) {
            playersFolder.mkdirs();
        }
        if (!missionsFile.exists()) missionsFile.createNewFile();
        if (!npcsFile.exists()) npcsFile.createNewFile();
    }

    /**
     * Nothing is held open between calls, since each operation loads and saves its own file, so
     * there is nothing to release here.
     */
    @Override
    public void shutdown() {
    }

    // --- Missioni in YAML ---

    @Override
    public synchronized CompletableFuture<Void> saveMission(DeliveryMission mission) {
        // The method-level lock is held only while the future is created; the lock on missionsFile
        // inside the task is what orders the load-set-save sequences run on executor threads.
        return CompletableFuture.runAsync(() -> {
            synchronized (missionsFile) {
                try {
                    YamlConfiguration cfg = YamlConfiguration.loadConfiguration(missionsFile);
                    // The mission UUID string is the top-level key, so saving the same mission
                    // again overwrites its previous section instead of adding a duplicate.
                    String path = mission.getMissionId().toString();

                    cfg.set(path + ".packageId", mission.getPackageId().toString());
                    cfg.set(path + ".type", mission.getType().name());
                    cfg.set(path + ".difficulty", mission.getDifficulty().name());
                    cfg.set(path + ".senderNpc", mission.getSenderNpcId());
                    cfg.set(path + ".receiverNpc", mission.getReceiverNpcId());
                    cfg.set(path + ".origin", mission.getOrigin().serialize());
                    cfg.set(path + ".destination", mission.getDestination().serialize());
                    cfg.set(path + ".distance", mission.getDistance());
                    cfg.set(path + ".createdAt", mission.getCreatedAt());
                    cfg.set(path + ".timeLimit", mission.getTimeLimitSeconds());
                    cfg.set(path + ".rewardMoney", mission.getBaseReward().getMoney());
                    cfg.set(path + ".rewardVanillaExp", mission.getBaseReward().getVanillaExperience());
                    cfg.set(path + ".rewardCourierExp", mission.getBaseReward().getCourierExperience());
                    // The ItemStack list is stored as is; Bukkit's YAML serializer writes
                    // ItemStack as a configuration-serializable object, and loadAllMissions reads
                    // it back with getList.
                    cfg.set(path + ".rewardItems", mission.getBaseReward().getItems());
                    cfg.set(path + ".status", mission.getStatus().name());
                    // Bukkit removes a key set to null, so an unassigned mission has no
                    // assignedPlayer key and the loader leaves the player unset.
                    cfg.set(path + ".assignedPlayer", mission.getAssignedPlayer() != null ? mission.getAssignedPlayer().toString() : null);
                    cfg.set(path + ".acceptedAt", mission.getAcceptedAt());
                    cfg.set(path + ".completedAt", mission.getCompletedAt());

                    cfg.save(missionsFile);
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Errore nel salvataggio YAML della missione " + mission.getMissionId(), e);
                }
            }
        }, asyncExecutor);
    }

    @Override
    public CompletableFuture<Void> deleteMission(UUID missionId) {
        return CompletableFuture.runAsync(() -> {
            synchronized (missionsFile) {
                try {
                    YamlConfiguration cfg = YamlConfiguration.loadConfiguration(missionsFile);
                    // Setting the top-level key to null drops the whole mission section; deleting
                    // an absent id just rewrites the file unchanged.
                    cfg.set(missionId.toString(), null);
                    cfg.save(missionsFile);
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Errore nella cancellazione YAML della missione " + missionId, e);
                }
            }
        }, asyncExecutor);
    }

    @Override
    public CompletableFuture<List<DeliveryMission>> loadAllMissions() {
        return CompletableFuture.supplyAsync(() -> {
            List<DeliveryMission> missions = new ArrayList<>();
            synchronized (missionsFile) {
                YamlConfiguration cfg = YamlConfiguration.loadConfiguration(missionsFile);
                // getKeys(false) yields only top-level keys, meaning one mission id per iteration;
                // a non-section value under such a key is skipped.
                for (String key : cfg.getKeys(false)) {
                    ConfigurationSection sec = cfg.getConfigurationSection(key);
                    if (sec == null) continue;
                    // Each entry is parsed inside its own try, so a bad UUID, enum name or
                    // location string skips and logs that mission while the others still load.
                    try {
                        @SuppressWarnings("unchecked") List<ItemStack> items = (List<ItemStack>) sec.getList("rewardItems", new ArrayList<>());
                        DeliveryReward reward = new DeliveryReward(
                                sec.getDouble("rewardMoney"),
                                sec.getInt("rewardVanillaExp"),
                                sec.getInt("rewardCourierExp"),
                                items
                        );

                        DeliveryMission mission = new DeliveryMission(
                                UUID.fromString(key),
                                UUID.fromString(sec.getString("packageId")),
                                MissionType.fromString(sec.getString("type")),
                                DeliveryDifficulty.fromString(sec.getString("difficulty")),
                                sec.getString("senderNpc"),
                                sec.getString("receiverNpc"),
                                SimpleLocation.deserialize(sec.getString("origin")),
                                SimpleLocation.deserialize(sec.getString("destination")),
                                sec.getDouble("distance"),
                                sec.getLong("createdAt"),
                                sec.getLong("timeLimit"),
                                reward
                        );
                        // A missing status defaults to AVAILABLE, and missing numeric keys read as
                        // 0 through the getDouble, getInt and getLong defaults.
                        mission.setStatus(MissionStatus.valueOf(sec.getString("status", "AVAILABLE")));
                        String assignedStr = sec.getString("assignedPlayer");
                        if (assignedStr != null) {
                            mission.setAssignedPlayer(UUID.fromString(assignedStr));
                        }
                        // acceptedAt and completedAt read 0 when never set, for example on a
                        // mission saved before it was accepted.
                        mission.setAcceptedAt(sec.getLong("acceptedAt"));
                        mission.setCompletedAt(sec.getLong("completedAt"));

                        // Carica solo le missioni non terminali
                        if (mission.getStatus() == MissionStatus.AVAILABLE || mission.getStatus() == MissionStatus.ACTIVE) {
                            // Missions whose status is neither AVAILABLE nor ACTIVE stay in the
                            // file but are left out of the returned list.
                            missions.add(mission);
                        }
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "Voce missione YAML corrotta ignorata: " + key, e);
                    }
                }
            }
            return missions;
        }, asyncExecutor);
    }

    // --- Giocatori in YAML ---

    private File playerFile(UUID uuid) {
        // A player id such as 1b4e...-...-... maps to players/1b4e...-...-....yml;
        // loadAllPlayerData relies on this naming to recover the UUID.
        return new File(playersFolder, uuid.toString() + ".yml");
    }

    @Override
    public CompletableFuture<Void> savePlayerData(PlayerCourierData data) {
        return CompletableFuture.runAsync(() -> {
            File pf = playerFile(data.getPlayerId());
            // The interned absolute path gives one shared monitor object per file path, so saves
            // and loads of the same player serialize while different players run in parallel.
            synchronized (pf.getAbsolutePath().intern()) {
                try {
                    YamlConfiguration cfg = YamlConfiguration.loadConfiguration(pf);
                    cfg.set("level", data.getLevel());
                    cfg.set("experience", data.getExperience());
                    cfg.set("completed", data.getCompletedDeliveries());
                    cfg.set("cancelled", data.getCancelledDeliveries());
                    cfg.set("failed", data.getFailedDeliveries());
                    cfg.set("totalMoney", data.getTotalMoneyEarned());
                    cfg.set("cooldownExpires", data.getCooldownExpiresAt());
                    cfg.set("activeMission", data.getActiveMissionId() != null ? data.getActiveMissionId().toString() : null);

                    List<String> historyList = new ArrayList<>();
                    for (DeliveryHistoryEntry h : data.getRecentHistory()) {
                        // Each history entry becomes one pipe-joined line of seven fields in the
                        // order id|type|difficulty|status|money|exp|timestamp, which
                        // loadPlayerData splits back in the same order.
                        historyList.add(h.getMissionId() + "|" + h.getType() + "|" + h.getDifficulty() + "|" + h.getFinalStatus() + "|" + h.getMoneyEarned() + "|" + h.getExpEarned() + "|" + h.getTimestamp());
                    }
                    cfg.set("history", historyList);

                    cfg.save(pf);
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Errore nel salvataggio YAML del giocatore " + data.getPlayerId(), e);
                }
            }
        }, asyncExecutor);
    }

    @Override
    public CompletableFuture<PlayerCourierData> loadPlayerData(UUID playerId) {
        return CompletableFuture.supplyAsync(() -> {
            File pf = playerFile(playerId);
            PlayerCourierData data = new PlayerCourierData(playerId);
            // A player with no file gets a fresh PlayerCourierData with its constructor defaults,
            // and nothing is written to disk.
            if (!pf.exists()) {
                return data;
            }
            YamlConfiguration cfg;
            // Only the file read is done under the per-path lock; the parsed configuration is then
            // used without it.
            synchronized (pf.getAbsolutePath().intern()) {
                cfg = YamlConfiguration.loadConfiguration(pf);
            }
            data.setLevel(cfg.getInt("level", 1));
            data.setExperience(cfg.getLong("experience", 0));

            // Counters are restored by repeated increments, so a stored completed value of 3
            // produces three incrementCompleted calls; a missing or negative value leads to no
            // calls.
            for(int i=0; i < cfg.getInt("completed", 0); i++) data.incrementCompleted();
            for(int i=0; i < cfg.getInt("cancelled", 0); i++) data.incrementCancelled();
            for(int i=0; i < cfg.getInt("failed", 0); i++) data.incrementFailed();
            // The saved total is added to the new object's starting total instead of replacing it.
            data.addMoneyEarned(cfg.getDouble("totalMoney", 0.0));
            data.setCooldownExpiresAt(cfg.getLong("cooldownExpires", 0));

            String activeMissionStr = cfg.getString("activeMission");
            if (activeMissionStr != null) {
                data.setActiveMissionId(UUID.fromString(activeMissionStr));
            }

            List<DeliveryHistoryEntry> loadedHistory = new ArrayList<>();
            for (String line : cfg.getStringList("history")) {
                try {
                    // A line is split on the literal pipe character; a line with fewer than seven
                    // parts, or with an unparsable field, throws and is dropped silently without
                    // logging.
                    String[] parts = line.split("\\|");
                    loadedHistory.add(new DeliveryHistoryEntry(
                            UUID.fromString(parts[0]),
                            MissionType.fromString(parts[1]),
                            DeliveryDifficulty.fromString(parts[2]),
                            MissionStatus.valueOf(parts[3]),
                            Double.parseDouble(parts[4]),
                            Integer.parseInt(parts[5]),
                            Long.parseLong(parts[6])
                    ));
                } catch (Exception ignored) {}
            }
            data.setRecentHistory(loadedHistory);

            return data;
        }, asyncExecutor);
    }

    @Override
    public CompletableFuture<List<PlayerCourierData>> loadAllPlayerData() {
        return CompletableFuture.supplyAsync(() -> {
            List<PlayerCourierData> list = new ArrayList<>();
            // Only names ending in .yml are listed; listFiles returns null if the folder cannot be
            // read, which is treated as no players.
            File[] files = playersFolder.listFiles((dir, name) -> name.endsWith(".yml"));
            if (files == null) return list;

            for (File f : files) {
                try {
                    // Stripping ".yml" from a name like <uuid>.yml leaves the UUID string; a name
                    // that is not a UUID throws and is logged and skipped.
                    UUID id = UUID.fromString(f.getName().replace(".yml", ""));
                    // Each player is loaded through loadPlayerData, and join waits for it, so
                    // players are read one at a time and in file listing order.
                    list.add(loadPlayerData(id).join());
                } catch (Exception e) {
                    logger.log(Level.WARNING, "File giocatore YAML corrotto ignorato: " + f.getName(), e);
                }
            }
            return list;
        }, asyncExecutor);
    }

    // --- NPC in YAML ---

    @Override
    public CompletableFuture<Void> saveNPC(DeliveryNPCData npc) {
        return CompletableFuture.runAsync(() -> {
            synchronized (npcsFile) {
                try {
                    YamlConfiguration cfg = YamlConfiguration.loadConfiguration(npcsFile);
                    // The NPC id string is used directly as the top-level key, so a later save for
                    // the same id replaces its section.
                    String path = npc.getId();
                    cfg.set(path + ".displayName", npc.getDisplayName());
                    cfg.set(path + ".role", npc.getRole().name());
                    cfg.set(path + ".location", npc.getLocation().serialize());
                    // A null entity UUID removes the key, and loadAllNPCs maps a missing key back
                    // to null.
                    cfg.set(path + ".entityUuid", npc.getEntityUuid() != null ? npc.getEntityUuid().toString() : null);
                    cfg.save(npcsFile);
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Errore nel salvataggio YAML dell'NPC " + npc.getId(), e);
                }
            }
        }, asyncExecutor);
    }

    @Override
    public CompletableFuture<Void> deleteNPC(String npcId) {
        return CompletableFuture.runAsync(() -> {
            synchronized (npcsFile) {
                try {
                    YamlConfiguration cfg = YamlConfiguration.loadConfiguration(npcsFile);
                    cfg.set(npcId, null);
                    cfg.save(npcsFile);
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Errore nella cancellazione YAML dell'NPC " + npcId, e);
                }
            }
        }, asyncExecutor);
    }

    @Override
    public CompletableFuture<List<DeliveryNPCData>> loadAllNPCs() {
        return CompletableFuture.supplyAsync(() -> {
            List<DeliveryNPCData> npcs = new ArrayList<>();
            synchronized (npcsFile) {
                YamlConfiguration cfg = YamlConfiguration.loadConfiguration(npcsFile);
                // Entries are not wrapped individually as in loadAllMissions, so an unknown role
                // name or bad UUID makes the returned future complete exceptionally.
                for (String key : cfg.getKeys(false)) {
                    ConfigurationSection sec = cfg.getConfigurationSection(key);
                    if (sec == null) continue;
                    String entityUuidStr = sec.getString("entityUuid");
                    npcs.add(new DeliveryNPCData(
                            key,
                            sec.getString("displayName"),
                            DeliveryNPCData.Role.valueOf(sec.getString("role")),
                            SimpleLocation.deserialize(sec.getString("location")),
                            entityUuidStr != null ? UUID.fromString(entityUuidStr) : null
                    ));
                }
            }
            return npcs;
        }, asyncExecutor);
    }

    @Override
    public CompletableFuture<Void> appendHistoryEntry(UUID playerId, DeliveryHistoryEntry entry) {
        // History in this store lives only in the history list that savePlayerData writes, so this
        // returns an already completed future without touching any file.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<List<DeliveryHistoryEntry>> loadHistory(UUID playerId, int limit, int offset) {
        // Paging works over the list from loadPlayerData, with both ends clamped to its size. With
        // 8 entries, offset 5 and limit 10 give from 5 and to 8, so 3 entries come back. Offset 20
        // gives from 8 and to 8, so the result is empty.
        return loadPlayerData(playerId).thenApply(data -> {
            List<DeliveryHistoryEntry> full = data.getRecentHistory();
            int from = Math.min(offset, full.size());
            int to = Math.min(offset + limit, full.size());
            // Copying the subList view gives the caller a separate list that is not tied to the
            // loaded data.
            return new ArrayList<>(full.subList(from, to));
        });
    }
}

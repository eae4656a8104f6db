/*
 * Runs the lifecycle of delivery missions: a pool of available missions, at most one active
 * mission per player, and a cache of each player's courier data. Missions are generated at random
 * or built by hand into availableMissions. Accepting moves a mission into activeMissions and the
 * activeMissionByPlayer index. Completion, cancellation, expiry and forced failure each remove it
 * from both maps, clear the player's active id, apply a cooldown, record history and delete the
 * stored mission. Two repeating tasks from startTasks refill the pool and tick the timers. Async
 * storage loads switch back to the main thread with runTask before they touch the maps.
 */
package com.telmerio.manager;

import com.telmerio.model.DeliveryDifficulty;
import com.telmerio.model.DeliveryHistoryEntry;
import com.telmerio.model.DeliveryMission;
import com.telmerio.model.DeliveryNPCData;
import com.telmerio.model.DeliveryReward;
import com.telmerio.model.MissionStatus;
import com.telmerio.model.MissionType;
import com.telmerio.model.PlayerCourierData;
import com.telmerio.model.SimpleLocation;
import com.telmerio.npc.NPCManager;
import com.telmerio.storage.StorageManager;
import com.telmerio.util.LocationUtil;
import com.telmerio.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Cuore del sistema: gestisce il ciclo di vita delle missioni.
 * - Pool di missioni disponibili (generate o caricate dallo storage)
 * - Missioni attive (una per giocatore)
 * - Accettazione, completamento, fallimento, abbandono
 * - Timer delle missioni
 */
public final class MissionManager {

    /**
     * Collaborators set once in the constructor; the storage provider is fetched from
     * storageManager on every call instead of being kept here.
     */
    private final Plugin plugin;
    private final StorageManager storageManager;
    private final NPCManager npcManager;
    private final PackageManager packageManager;
    private final RewardManager rewardManager;
    private final CooldownManager cooldownManager;
    private final LevelManager levelManager;
    private final NotificationManager notificationManager;

    /** missionId -> mission disponibile nel pool */
    private final Map<UUID, DeliveryMission> availableMissions = new ConcurrentHashMap<>();
    /** missionId -> missione attiva */
    private final Map<UUID, DeliveryMission> activeMissions = new ConcurrentHashMap<>();
    /** playerId -> missionId della missione accettata */
    private final Map<UUID, UUID> activeMissionByPlayer = new ConcurrentHashMap<>();
    /** Cache dei dati sessione dei giocatori online */
    private final Map<UUID, PlayerCourierData> playerCache = new ConcurrentHashMap<>();

    /**
     * Both task handles stay null until startTasks runs, which is why stopTasks checks them.
     */
    private BukkitTask generationTask;
    private BukkitTask timerTask;

    public MissionManager(Plugin plugin, StorageManager storageManager, NPCManager npcManager,
                          PackageManager packageManager, RewardManager rewardManager,
                          CooldownManager cooldownManager, LevelManager levelManager,
                          NotificationManager notificationManager) {
        this.plugin = plugin;
        this.storageManager = storageManager;
        this.npcManager = npcManager;
        this.packageManager = packageManager;
        this.rewardManager = rewardManager;
        this.cooldownManager = cooldownManager;
        this.levelManager = levelManager;
        this.notificationManager = notificationManager;
    }

    /**
     * Loads every stored mission asynchronously and sorts them into the maps by status; missions
     * in any other status are dropped. An ACTIVE mission with no assigned player goes into
     * activeMissions but not into the player index, so the tick loop never visits it. The logged
     * count is the size of the whole loaded list, whatever the statuses.
     */
    public void loadInitial() {
        storageManager.getProvider().loadAllMissions().thenAccept(missions -> {
            // The maps are filled inside a task on the server scheduler, not on the thread that
            // completed the storage future.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                for (DeliveryMission m : missions) {
                    if (m.getStatus() == MissionStatus.ACTIVE) {
                        activeMissions.put(m.getMissionId(), m);
                        if (m.getAssignedPlayer() != null) {
                            activeMissionByPlayer.put(m.getAssignedPlayer(), m.getMissionId());
                        }
                    } else if (m.getStatus() == MissionStatus.AVAILABLE) {
                        availableMissions.put(m.getMissionId(), m);
                    }
                }
                plugin.getLogger().info("Caricate " + missions.size() + " missioni (attive + disponibili).");
            });
        });
    }

    public void startTasks() {
        // The interval is in seconds and becomes ticks at 20 per second, so the default 120 s
        // gives a 2400-tick period.
        long intervalSeconds = plugin.getConfig().getLong("missions.generation-interval-seconds", 120);
        long intervalTicks = intervalSeconds * 20L;

        // The first top-up runs after 100 ticks (5 s); the mission timer runs every 20 ticks (1
        // s), starting after 1 s.
        generationTask = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, this::topUpMissionPool, 100L, intervalTicks);
        timerTask = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, this::tickActiveMissions, 20L, 20L);
    }

    public void stopTasks() {
        if (generationTask != null) generationTask.cancel();
        if (timerTask != null) timerTask.cancel();
    }

    /**
     * Each join waits for its save before the next one starts, so the caller blocks until the
     * pool, the active missions and the cached player data are all written. A save that fails
     * throws from join and stops the saves after it.
     */
    public void flushAllSync() {
        // Salva tutto in modo sincrono
        for (DeliveryMission m : availableMissions.values()) {
            storageManager.getProvider().saveMission(m).join();
        }
        for (DeliveryMission m : activeMissions.values()) {
            storageManager.getProvider().saveMission(m).join();
        }
        for (PlayerCourierData data : playerCache.values()) {
            storageManager.getProvider().savePlayerData(data).join();
        }
    }

    // ---- Generazione missioni ----

    private void topUpMissionPool() {
        // toGenerate is max minus the current pool size, e.g. 15 − 12 = 3 attempts. A pool already
        // at or above max gives zero or a negative count and the loop does nothing. Attempts that
        // return null add nothing, and the next run of the timer tries again.
        int max = plugin.getConfig().getInt("missions.max-available-missions", 15);
        int toGenerate = max - availableMissions.size();
        for (int i = 0; i < toGenerate; i++) {
            generateRandomMission();
        }
    }

    /** Tenta di generare una missione casuale. Ritorna null se mancano NPC, tipi abilitati o la posizione del mittente. */
    public DeliveryMission generateRandomMission() {
        // Generation needs at least one SENDER and one RECEIVER; each is then picked uniformly
        // from its role map.
        Map<String, DeliveryNPCData> senders = npcManager.getAllByRole(DeliveryNPCData.Role.SENDER);
        Map<String, DeliveryNPCData> receivers = npcManager.getAllByRole(DeliveryNPCData.Role.RECEIVER);
        if (senders.isEmpty() || receivers.isEmpty()) return null;

        List<DeliveryNPCData> senderList = new ArrayList<>(senders.values());
        List<DeliveryNPCData> receiverList = new ArrayList<>(receivers.values());
        DeliveryNPCData sender = senderList.get(ThreadLocalRandom.current().nextInt(senderList.size()));
        DeliveryNPCData receiver = receiverList.get(ThreadLocalRandom.current().nextInt(receiverList.size()));

        // A null type means no type is enabled, or only night types are enabled and no world is at
        // night.
        MissionType type = pickWeightedType();
        if (type == null) return null;
        DeliveryDifficulty difficulty = pickRandomDifficulty();

        // A sender whose location cannot be resolved to a Bukkit Location produces no mission.
        Location senderLoc = sender.getLocation().toBukkit();
        if (senderLoc == null) return null;

        double minDist = plugin.getConfig().getDouble("missions.min-distance", 50);
        // The upper distance is the smaller of the global cap and the difficulty's cap, and it is
        // raised to min + 50 if it is not above the minimum. Example: min 50, global 400,
        // difficulty cap 40 → 40 ≤ 50 → max becomes 100.
        double maxDist = Math.min(plugin.getConfig().getDouble("missions.max-distance", 400),
                plugin.getConfig().getDouble("missions.difficulty." + difficulty.name() + ".max-distance",
                        difficulty.getDefaultMaxDistance()));
        if (maxDist <= minDist) maxDist = minDist + 50;

        // The destination is a random point around the sender, not the receiver NPC's position,
        // and distance is the horizontal distance to that point.
        Location destination = LocationUtil.randomDestination(senderLoc, minDist, maxDist);
        double distance = LocationUtil.horizontalDistance(senderLoc, destination);

        // Time limit = default × type multiplier, rounded and floored at 30 s. Example: 600 × 1.5
        // = 900; 600 × 0.02 = 12 → 30.
        long timeLimit = plugin.getConfig().getLong("missions.default-time-limit-seconds", 600);
        double typeTimeMul = plugin.getConfig().getDouble("missions.types." + type.name() + ".time-multiplier", 1.0);
        timeLimit = Math.max(30, Math.round(timeLimit * typeTimeMul));

        DeliveryReward baseReward = rewardManager.calculateBaseReward(type, difficulty);

        UUID missionId = UUID.randomUUID();
        UUID packageId = UUID.randomUUID();

        DeliveryMission mission = new DeliveryMission(
                missionId, packageId, type, difficulty,
                sender.getId(), receiver.getId(),
                SimpleLocation.fromBukkit(senderLoc), SimpleLocation.fromBukkit(destination),
                distance, System.currentTimeMillis(), timeLimit, baseReward
        );

        // The mission joins the pool at once; the save future is not awaited, and a failed save
        // does not remove it from the pool.
        availableMissions.put(missionId, mission);
        storageManager.getProvider().saveMission(mission);
        return mission;
    }

    /**
     * Builds a list holding each eligible type as many times as its weight, then picks one entry
     * uniformly. Weights are floored at 1, so a weight of 0 or less still gives one entry.
     * Example: weights 10 and 30 give 25% and 75%.
     */
    private MissionType pickWeightedType() {
        // Pesi semplici: ogni tipo abilitato entra nel pool tante volte quanto il suo weight
        List<MissionType> pool = new ArrayList<>();
        for (MissionType t : MissionType.values()) {
            String path = "missions.types." + t.name();
            if (!plugin.getConfig().getBoolean(path + ".enabled", true)) continue;
            if (t.requiresNight()) {
                // I tipi notturni sono inclusi solo se almeno un mondo è di notte.
                boolean anyNight = plugin.getServer().getWorlds().stream()
                        .anyMatch(w -> w.getTime() >= 13000 && w.getTime() <= 23000);
                if (!anyNight) continue;
            }
            int weight = Math.max(1, plugin.getConfig().getInt(path + ".weight", 10));
            for (int i = 0; i < weight; i++) pool.add(t);
        }
        if (pool.isEmpty()) return null;
        return pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
    }

    /**
     * Unlike random generation, this uses the two NPCs' stored locations as origin and
     * destination. It skips the enabled, weight and night checks, and returns null only when
     * either NPC id is unknown.
     */
    public DeliveryMission createManualMission(String senderNpcId, String receiverNpcId,
                                               MissionType type, DeliveryDifficulty difficulty) {
        DeliveryNPCData sender = npcManager.getById(senderNpcId);
        DeliveryNPCData receiver = npcManager.getById(receiverNpcId);
        if (sender == null || receiver == null) return null;

        double distance = sender.getLocation().distance(receiver.getLocation());
        long timeLimit = plugin.getConfig().getLong("missions.default-time-limit-seconds", 600);
        double typeTimeMul = plugin.getConfig().getDouble("missions.types." + type.name() + ".time-multiplier", 1.0);
        timeLimit = Math.max(30, Math.round(timeLimit * typeTimeMul));

        DeliveryReward baseReward = rewardManager.calculateBaseReward(type, difficulty);
        UUID missionId = UUID.randomUUID();
        UUID packageId = UUID.randomUUID();

        DeliveryMission mission = new DeliveryMission(
                missionId, packageId, type, difficulty,
                sender.getId(), receiver.getId(),
                sender.getLocation(), receiver.getLocation(),
                distance, System.currentTimeMillis(), timeLimit, baseReward
        );

        availableMissions.put(missionId, mission);
        storageManager.getProvider().saveMission(mission);
        return mission;
    }

    private DeliveryDifficulty pickRandomDifficulty() {
        // Difficulty is uniform over all enum values, with no weighting.
        DeliveryDifficulty[] vals = DeliveryDifficulty.values();
        return vals[ThreadLocalRandom.current().nextInt(vals.length)];
    }

    // ---- Accettazione ----

    public enum AcceptResult {
        SUCCESS, NOT_FOUND, ALREADY_ACTIVE, ON_COOLDOWN, NO_PERMISSION
    }

    /**
     * Checks run in order: player already has a mission, mission not in the pool, missing
     * permission, cooldown. The first one that fails is returned and nothing changes.
     */
    public AcceptResult acceptMission(Player player, UUID missionId) {
        if (activeMissionByPlayer.containsKey(player.getUniqueId())) {
            return AcceptResult.ALREADY_ACTIVE;
        }
        DeliveryMission mission = availableMissions.get(missionId);
        if (mission == null) return AcceptResult.NOT_FOUND;

        // An empty permission string on the type means no permission is needed.
        if (!mission.getType().getPermission().isEmpty() &&
                !player.hasPermission(mission.getType().getPermission())) {
            return AcceptResult.NO_PERMISSION;
        }

        // getPlayerData creates a cache entry if none exists, so cooldown is checked even for a
        // player whose stored data has not loaded.
        PlayerCourierData data = getPlayerData(player.getUniqueId());
        if (cooldownManager.isOnCooldown(player, data)) {
            return AcceptResult.ON_COOLDOWN;
        }

        // The mission leaves the pool before it is marked ACTIVE and indexed under the player,
        // which keeps it in only one of the two maps.
        availableMissions.remove(missionId);
        mission.setStatus(MissionStatus.ACTIVE);
        mission.setAssignedPlayer(player.getUniqueId());
        mission.setAcceptedAt(System.currentTimeMillis());
        activeMissions.put(missionId, mission);
        activeMissionByPlayer.put(player.getUniqueId(), missionId);
        data.setActiveMissionId(missionId);

        storageManager.getProvider().saveMission(mission);
        storageManager.getProvider().savePlayerData(data);

        // Consegna il pacchetto all'inventario del giocatore; con l'inventario pieno cade ai suoi piedi
        player.getInventory().addItem(packageManager.createPackageItem(mission)).values()
                .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        // The subtitle shows the full time limit, since the clock started at acceptedAt just
        // above.
        notificationManager.titleOnAccept(player, "&6&lMissione Accettata!",
                "&7Consegna entro &e" + MessageUtil.formatTime(mission.getTimeLimitSeconds()));
        return AcceptResult.SUCCESS;
    }

    // ---- Cancellazione attiva ----

    public boolean cancelMission(Player player) {
        // The player index entry is removed first. If activeMissions has no matching mission, the
        // method returns false and that index entry stays removed.
        UUID missionId = activeMissionByPlayer.remove(player.getUniqueId());
        if (missionId == null) return false;
        DeliveryMission mission = activeMissions.remove(missionId);
        if (mission == null) return false;

        mission.setStatus(MissionStatus.CANCELLED);
        packageManager.removePackage(player, missionId);

        PlayerCourierData data = getPlayerData(player.getUniqueId());
        data.setActiveMissionId(null);
        data.incrementCancelled();
        // A cancellation counts as cancelled, not failed, but it still triggers the cooldown, and
        // history records zero money and experience.
        cooldownManager.applyCooldown(data);

        recordHistory(data, mission, MissionStatus.CANCELLED, 0, 0);

        // The stored mission is deleted, not saved as CANCELLED; the new status lives only on the
        // in-memory object used for history.
        storageManager.getProvider().deleteMission(missionId);
        storageManager.getProvider().savePlayerData(data);
        notificationManager.clearBossBar(player);
        return true;
    }

    // ---- Completamento ----

    public enum CompleteResult {
        SUCCESS, NO_PACKAGE, WRONG_NPC, NO_ACTIVE_MISSION
    }

    /**
     * All checks (active mission, right receiver NPC, package in the inventory) come before any
     * state change, so a failed attempt leaves the mission active and its timer running.
     */
    public CompleteResult completeDelivery(Player player, DeliveryNPCData interactedNpc) {
        UUID missionId = activeMissionByPlayer.get(player.getUniqueId());
        if (missionId == null) return CompleteResult.NO_ACTIVE_MISSION;
        DeliveryMission mission = activeMissions.get(missionId);
        if (mission == null) return CompleteResult.NO_ACTIVE_MISSION;

        // Verifica che il NPC corretto sia stato cliccato
        if (!mission.getReceiverNpcId().equals(interactedNpc.getId())) {
            return CompleteResult.WRONG_NPC;
        }

        // Verifica il pacchetto
        if (packageManager.findPackageSlot(player, missionId) == -1) {
            return CompleteResult.NO_PACKAGE;
        }

        // OK: rimuovi pacco, applica ricompense
        activeMissionByPlayer.remove(player.getUniqueId());
        activeMissions.remove(missionId);
        packageManager.removePackage(player, missionId);

        mission.setStatus(MissionStatus.COMPLETED);
        mission.setCompletedAt(System.currentTimeMillis());

        // The base reward is scaled by the timing factor, and those scaled values are what is
        // granted and written to history.
        double timingFactor = computeTimingFactor(mission);
        DeliveryReward finalReward = mission.getBaseReward().scaled(timingFactor);

        PlayerCourierData data = getPlayerData(player.getUniqueId());
        data.setActiveMissionId(null);
        data.incrementCompleted();
        cooldownManager.applyCooldown(data);

        // grantReward reports how many courier levels were gained, and notifyCompletion uses that
        // to show the level-up line.
        int levelsGained = rewardManager.grantReward(player, finalReward, data);
        recordHistory(data, mission, MissionStatus.COMPLETED, finalReward.getMoney(), finalReward.getCourierExperience());

        storageManager.getProvider().deleteMission(missionId);
        storageManager.getProvider().savePlayerData(data);
        notificationManager.clearBossBar(player);

        notifyCompletion(player, finalReward, levelsGained, timingFactor);
        return CompleteResult.SUCCESS;
    }

    /** Completa la consegna verso il destinatario della missione attiva, senza interazione con l'NPC. */
    public CompleteResult forceCompleteViaAPI(Player player) {
        // Goes through completeDelivery with the mission's own receiver, so the package must still
        // be in the inventory. A receiver id that no longer resolves gives WRONG_NPC.
        UUID missionId = activeMissionByPlayer.get(player.getUniqueId());
        if (missionId == null) return CompleteResult.NO_ACTIVE_MISSION;
        DeliveryMission mission = activeMissions.get(missionId);
        if (mission == null) return CompleteResult.NO_ACTIVE_MISSION;

        DeliveryNPCData receiver = npcManager.getById(mission.getReceiverNpcId());
        if (receiver == null) return CompleteResult.WRONG_NPC;
        return completeDelivery(player, receiver);
    }

    private double computeTimingFactor(DeliveryMission mission) {
        // Elapsed seconds are truncated, and a mission is late only when elapsed is strictly
        // greater than the limit. The late factor is 1 − penalty/100, floored at 0.1: the default
        // 50 gives 0.5, and 95 gives 0.05 → 0.1.
        long elapsed = (System.currentTimeMillis() - mission.getAcceptedAt()) / 1000L;
        long limit = mission.getTimeLimitSeconds();
        if (elapsed > limit) {
            int penalty = plugin.getConfig().getInt("missions.late-penalty-percent", 50);
            return Math.max(0.1, 1.0 - (penalty / 100.0));
        }
        int earlyThreshold = plugin.getConfig().getInt("missions.early-bonus-threshold-percent", 50);
        // An early bonus applies when the share of time used is at most 100 − threshold. With
        // limit 600 and threshold 50, 300 s (50%) gives 1 + 25/100 = 1.25, while 301 s gives 1.0.
        // With a zero limit and zero elapsed this is 0/0, NaN, so the comparison fails and the
        // factor is 1.0.
        double usedPercent = (double) elapsed / limit * 100.0;
        if (usedPercent <= (100 - earlyThreshold)) {
            int bonus = plugin.getConfig().getInt("missions.early-bonus-percent", 25);
            return 1.0 + (bonus / 100.0);
        }
        return 1.0;
    }

    private void notifyCompletion(Player player, DeliveryReward reward, int levelsGained, double factor) {
        // Money is shown to two decimals; the level line reads the cached data after grantReward
        // has updated it.
        player.sendMessage(MessageUtil.color("&aConsegna completata! Hai guadagnato &e" +
                String.format("%.2f", reward.getMoney()) + " &ae &e" + reward.getCourierExperience() + " &aesperienza corriere."));
        if (levelsGained > 0) {
            player.sendMessage(MessageUtil.color("&b&lLIVELLO SU! &7Hai raggiunto il livello " +
                    getPlayerData(player.getUniqueId()).getLevel() + "!"));
        }
        // The subtitle comes from the factor alone: above 1 means the early bonus, below 1 the
        // late penalty, and exactly 1 an empty line.
        notificationManager.titleOnComplete(player,
                "&a&lConsegna Completata!",
                factor > 1.0 ? "&aBonus di anticipo applicato" : (factor < 1.0 ? "&ePenalità di ritardo applicata" : ""));
        notificationManager.playSound(player, "notifications.sound-on-complete");
    }

    // ---- Storico ----

    private void recordHistory(PlayerCourierData data, DeliveryMission mission, MissionStatus finalStatus,
                               double money, int exp) {
        // The entry is timestamped at the moment of recording. It is added to the in-memory data
        // and also appended to storage by a separate call whose future is not awaited.
        DeliveryHistoryEntry entry = new DeliveryHistoryEntry(
                mission.getMissionId(), mission.getType(), mission.getDifficulty(),
                finalStatus, money, exp, System.currentTimeMillis()
        );
        data.addHistoryEntry(entry);
        storageManager.getProvider().appendHistoryEntry(data.getPlayerId(), entry);
    }

    // ---- Tick missioni attive ----

    private void tickActiveMissions() {
        // Iterates over a snapshot of the index, because expireMission removes entries during the
        // loop. Players who are offline or missing are skipped on this tick.
        for (Map.Entry<UUID, UUID> entry : new HashMap<>(activeMissionByPlayer).entrySet()) {
            UUID playerId = entry.getKey();
            UUID missionId = entry.getValue();
            DeliveryMission mission = activeMissions.get(missionId);
            if (mission == null) continue;

            Player player = plugin.getServer().getPlayer(playerId);
            if (player == null || !player.isOnline()) continue;

            if (mission.isExpired()) {
                expireMission(player, mission);
                continue;
            }

            // Update boss bar / action bar
            long remaining = mission.getRemainingSeconds();
            // The bar fill is remaining / limit, clamped below at 0, e.g. 150 / 600 = 0.25. A zero
            // limit shows a full bar.
            double progress = mission.getTimeLimitSeconds() > 0
                    ? Math.max(0, (double) remaining / mission.getTimeLimitSeconds())
                    : 1.0;

            SimpleLocation dest = mission.getDestination();
            // −1 marks a player in a different world from the destination; the distance is
            // measured only when the world names match.
            double distToDest = -1;
            if (player.getLocation().getWorld().getName().equals(dest.getWorld())) {
                distToDest = player.getLocation().distance(Objects.requireNonNull(dest.toBukkit()));
            }
            String distTxt = distToDest >= 0 ? String.format("%.0f blocchi", distToDest) : "mondo diverso";

            notificationManager.sendActionBarTimer(player,
                    "&bConsegna: &f" + MessageUtil.formatTime(remaining) + " &7| &bDistanza: &f" + distTxt);
            notificationManager.updateBossBarTimer(player,
                    "&bTempo rimanente: &f" + MessageUtil.formatTime(remaining), progress);
        }
    }

    /**
     * Same teardown as a cancellation, except that it counts as a failure, records EXPIRED, plays
     * the expire sound and tells the player the package is lost.
     */
    private void expireMission(Player player, DeliveryMission mission) {
        activeMissionByPlayer.remove(player.getUniqueId());
        activeMissions.remove(mission.getMissionId());
        packageManager.removePackage(player, mission.getMissionId());
        mission.setStatus(MissionStatus.EXPIRED);

        PlayerCourierData data = getPlayerData(player.getUniqueId());
        data.setActiveMissionId(null);
        data.incrementFailed();
        cooldownManager.applyCooldown(data);

        recordHistory(data, mission, MissionStatus.EXPIRED, 0, 0);

        storageManager.getProvider().deleteMission(mission.getMissionId());
        storageManager.getProvider().savePlayerData(data);
        notificationManager.clearBossBar(player);
        notificationManager.playSound(player, "notifications.sound-on-expire");
        player.sendMessage(MessageUtil.color("&cIl tempo per la missione è scaduto! Il pacco è andato perduto."));
    }

    /** Fallimento forzato della missione attiva per eventi esterni. */
    public void forceFailActiveMission(Player player, String reasonMessage) {
        UUID missionId = activeMissionByPlayer.remove(player.getUniqueId());
        if (missionId == null) return;
        DeliveryMission mission = activeMissions.remove(missionId);
        if (mission == null) return;
        mission.setStatus(MissionStatus.FAILED);
        packageManager.removePackage(player, missionId);

        PlayerCourierData data = getPlayerData(player.getUniqueId());
        data.setActiveMissionId(null);
        data.incrementFailed();
        cooldownManager.applyCooldown(data);

        recordHistory(data, mission, MissionStatus.FAILED, 0, 0);

        storageManager.getProvider().deleteMission(missionId);
        storageManager.getProvider().savePlayerData(data);
        notificationManager.clearBossBar(player);
        if (reasonMessage != null) player.sendMessage(MessageUtil.color(reasonMessage));
    }

    // ---- Player data ----

    public PlayerCourierData getPlayerData(UUID playerId) {
        // Never returns null: an uncached player gets a fresh PlayerCourierData built from the id.
        // A later loadPlayerDataAsync replaces that object in the cache.
        return playerCache.computeIfAbsent(playerId, PlayerCourierData::new);
    }

    /**
     * The loaded data replaces any cached entry. The player index is restored only when the stored
     * active id matches a mission already in activeMissions, so this should run after loadInitial
     * has filled the map. The callback runs on the main thread after the cache update.
     */
    public void loadPlayerDataAsync(UUID playerId, Runnable onLoaded) {
        storageManager.getProvider().loadPlayerData(playerId).thenAccept(data -> {
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                playerCache.put(playerId, data);
                // Ripristina missione attiva se presente
                DeliveryMission m = mission(data.getActiveMissionId());
                if (m != null) activeMissionByPlayer.put(playerId, data.getActiveMissionId());
                if (onLoaded != null) onLoaded.run();
            });
        }).exceptionally(ex -> {
            plugin.getLogger().log(Level.WARNING, "Errore nel caricamento dati giocatore " + playerId, ex);
            return null;
        });
    }

    /**
     * Null-tolerant lookup, because a player with no mission stores a null active id.
     */
    private DeliveryMission mission(UUID id) {
        if (id == null) return null;
        return activeMissions.get(id);
    }

    /**
     * Saves and evicts only the player data; any active mission stays in both maps and keeps being
     * visited by the tick loop, which skips it while the player is offline.
     */
    public void unloadPlayer(UUID playerId) {
        PlayerCourierData data = playerCache.remove(playerId);
        if (data != null) {
            storageManager.getProvider().savePlayerData(data);
        }
    }

    public Collection<DeliveryMission> getAvailableMissions() {
        // A read-only live view: it reflects later changes to the pool, and callers cannot add or
        // remove through it.
        return Collections.unmodifiableCollection(availableMissions.values());
    }

    public DeliveryMission getActiveMission(UUID playerId) {
        UUID mid = activeMissionByPlayer.get(playerId);
        return mid != null ? activeMissions.get(mid) : null;
    }

    public DeliveryMission getAvailableMission(UUID missionId) {
        return availableMissions.get(missionId);
    }

    public DeliveryMission getActiveMissionByMissionId(UUID missionId) {
        return activeMissions.get(missionId);
    }

    /**
     * Sorts the loaded list in place by level descending, and by experience descending on equal
     * levels.
     */
    public CompletableFuture<List<PlayerCourierData>> getLeaderboard() {
        return storageManager.getProvider().loadAllPlayerData().thenApply(list -> {
            list.sort((a, b) -> {
                if (b.getLevel() != a.getLevel()) return Integer.compare(b.getLevel(), a.getLevel());
                return Long.compare(b.getExperience(), a.getExperience());
            });
            return list;
        });
    }

    public CompletableFuture<List<DeliveryHistoryEntry>> getHistory(UUID playerId, int limit, int offset) {
        // Passes the request straight to the storage provider with no caching or reordering here.
        return storageManager.getProvider().loadHistory(playerId, limit, offset);
    }
}

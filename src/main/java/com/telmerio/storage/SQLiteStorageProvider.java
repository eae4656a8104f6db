/*
 * Persists delivery missions, courier player records, NPCs and per-player delivery history in one
 * SQLite file through JDBC. initialize opens one shared Connection, sets WAL mode and creates the
 * four tables, and it must run before any other method, since every operation uses that
 * connection. Each public operation is queued as a CompletableFuture task on one dedicated daemon
 * thread, so statements run one at a time in submission order and the connection is only used from
 * that thread once set up. Reward items are stored as Base64 text written by Bukkit object
 * streams, and shutdown lets queued tasks finish before closing the connection.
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Storage provider basato su SQLite.
 * Usa WAL, un singolo thread di esecuzione dedicato e una connessione persistente,
 * chiusa allo shutdown.
 */
public final class SQLiteStorageProvider implements StorageProvider {

    /**
     * Target SQLite file; initialize creates its parent directories and the file itself when they
     * are absent.
     */
    private final File databaseFile;
    /**
     * Single-thread executor that runs every database task, so saves and loads happen in the order
     * they were submitted.
     */
    private final ExecutorService dbExecutor;
    private final Logger logger;
    /**
     * Shared JDBC connection, null until initialize runs and closed by shutdown; between those two
     * calls only tasks on dbExecutor use it.
     */
    private Connection connection;

    /**
     * Only builds the private executor; no connection exists until initialize is called.
     */
    public SQLiteStorageProvider(File databaseFile, Executor asyncExecutor, Logger logger) {
        this.databaseFile = databaseFile;
        this.logger = logger;
        // singolo thread dedicato alle operazioni sul DB SQLite
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, "DeliverySystem-SQLite");
            // Daemon, so a lingering database thread does not keep the JVM alive at exit.
            t.setDaemon(true);
            return t;
        };
        // One thread serializes all statements on the single connection, which is what lets every
        // method share it without locking.
        this.dbExecutor = Executors.newSingleThreadExecutor(factory);
    }

    @Override
    public void initialize() throws Exception {
        // Parent directories come first, because Files.createFile fails when the parent directory
        // does not exist.
        if (!databaseFile.getParentFile().exists()) {
            databaseFile.getParentFile().mkdirs();
        }
        if (!databaseFile.exists()) {
            Files.createFile(databaseFile.toPath());
        }

        // carica il driver esplicitamente
        Class.forName("org.sqlite.JDBC");
        // The absolute path keeps the connection string independent of the working directory.
        connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());

        // abilita WAL e foreign keys
        try (Statement st = connection.createStatement()) {
            // Write-ahead logging lets a reader and the writer use the file without blocking each
            // other.
            st.execute("PRAGMA journal_mode=WAL;");
            st.execute("PRAGMA foreign_keys=ON;");
        }

        createTables();
    }

    /**
     * Every statement uses IF NOT EXISTS, so running this on an existing database keeps its tables
     * and data.
     */
    private void createTables() throws SQLException {
        try (Statement st = connection.createStatement()) {
            // mission_id is the primary key that saveMission's ON CONFLICT clause targets; origin
            // and destination hold SimpleLocation.serialize text and reward_items holds the Base64
            // item text.
            st.execute("CREATE TABLE IF NOT EXISTS missions ("
                    + "mission_id TEXT PRIMARY KEY,"
                    + "package_id TEXT,"
                    + "type TEXT,"
                    + "difficulty TEXT,"
                    + "sender_npc TEXT,"
                    + "receiver_npc TEXT,"
                    + "origin TEXT,"
                    + "destination TEXT,"
                    + "distance REAL,"
                    + "created_at INTEGER,"
                    + "time_limit INTEGER,"
                    + "reward_money REAL,"
                    + "reward_vanilla_exp INTEGER,"
                    + "reward_courier_exp INTEGER,"
                    + "reward_items TEXT,"
                    + "status TEXT,"
                    + "assigned_player TEXT,"
                    + "accepted_at INTEGER,"
                    + "completed_at INTEGER"
                    + ");");

            st.execute("CREATE TABLE IF NOT EXISTS npcs ("
                    + "id TEXT PRIMARY KEY,"
                    + "display_name TEXT,"
                    + "role TEXT,"
                    + "location TEXT,"
                    + "entity_uuid TEXT"
                    + ");");

            st.execute("CREATE TABLE IF NOT EXISTS players ("
                    + "player_id TEXT PRIMARY KEY,"
                    + "level INTEGER,"
                    + "experience INTEGER,"
                    + "completed INTEGER,"
                    + "cancelled INTEGER,"
                    + "failed INTEGER,"
                    + "total_money REAL,"
                    + "cooldown_expires INTEGER,"
                    + "active_mission TEXT"
                    + ");");

            // entry_id autoincrements, so history only grows and the same mission can appear in
            // several rows.
            st.execute("CREATE TABLE IF NOT EXISTS history ("
                    + "entry_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "player_id TEXT,"
                    + "mission_id TEXT,"
                    + "type TEXT,"
                    + "difficulty TEXT,"
                    + "status TEXT,"
                    + "money REAL,"
                    + "exp INTEGER,"
                    + "timestamp INTEGER"
                    + ");");

            // Matches the loadHistorySync query, which filters on player_id and sorts by timestamp
            // descending.
            st.execute("CREATE INDEX IF NOT EXISTS idx_history_player ON history(player_id, timestamp DESC);");
        }
    }

    @Override
    public void shutdown() {
        // Stops new submissions but lets tasks already queued run before the connection below is
        // closed.
        dbExecutor.shutdown();
        try {
            // Waits up to 10 seconds; after that, running tasks are interrupted and tasks still
            // queued are dropped.
            if (!dbExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                dbExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            dbExecutor.shutdownNow();
            // Restores the interrupt flag so the caller still sees the interruption after the
            // forced stop.
            Thread.currentThread().interrupt();
        }
        try {
            // Closed after the executor is stopped, because queued tasks use this same connection.
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Errore durante la chiusura della connessione SQLite", e);
        }
    }

    // --- Missioni ---

    @Override
    public CompletableFuture<Void> saveMission(DeliveryMission mission) {
        // A SQLException is logged and the future still completes normally, so a failed save looks
        // like a successful one to the caller.
        return CompletableFuture.runAsync(() -> {
            // Upsert: the first save writes every column, while a later save with the same
            // mission_id changes only status, assigned_player, accepted_at and completed_at;
            // route, type, difficulty, reward and timing keep their first-inserted values.
            String sql = "INSERT INTO missions (mission_id, package_id, type, difficulty, sender_npc, receiver_npc,"
                    + " origin, destination, distance, created_at, time_limit, reward_money, reward_vanilla_exp,"
                    + " reward_courier_exp, reward_items, status, assigned_player, accepted_at, completed_at)"
                    + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
                    + " ON CONFLICT(mission_id) DO UPDATE SET"
                    + " status=excluded.status, assigned_player=excluded.assigned_player,"
                    + " accepted_at=excluded.accepted_at, completed_at=excluded.completed_at;";
            // Parameter indexes 1 to 19 follow the column order of the INSERT list above.
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, mission.getMissionId().toString());
                ps.setString(2, mission.getPackageId().toString());
                ps.setString(3, mission.getType().name());
                ps.setString(4, mission.getDifficulty().name());
                ps.setString(5, mission.getSenderNpcId());
                ps.setString(6, mission.getReceiverNpcId());
                ps.setString(7, mission.getOrigin().serialize());
                ps.setString(8, mission.getDestination().serialize());
                ps.setDouble(9, mission.getDistance());
                ps.setLong(10, mission.getCreatedAt());
                ps.setLong(11, mission.getTimeLimitSeconds());
                ps.setDouble(12, mission.getBaseReward().getMoney());
                ps.setInt(13, mission.getBaseReward().getVanillaExperience());
                ps.setInt(14, mission.getBaseReward().getCourierExperience());
                ps.setString(15, serializeItems(mission.getBaseReward().getItems()));
                ps.setString(16, mission.getStatus().name());
                // A null assigned player is written as SQL NULL, which readMission turns back into
                // no assignment.
                ps.setString(17, mission.getAssignedPlayer() != null ? mission.getAssignedPlayer().toString() : null);
                ps.setLong(18, mission.getAcceptedAt());
                ps.setLong(19, mission.getCompletedAt());
                ps.executeUpdate();
            } catch (SQLException e) {
                logger.log(Level.WARNING, "Errore nel salvataggio della missione " + mission.getMissionId(), e);
            }
        }, dbExecutor);
    }

    @Override
    public CompletableFuture<Void> deleteMission(UUID missionId) {
        return CompletableFuture.runAsync(() -> {
            // An id with no row deletes nothing and raises no error.
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM missions WHERE mission_id = ?;")) {
                ps.setString(1, missionId.toString());
                ps.executeUpdate();
            } catch (SQLException e) {
                logger.log(Level.WARNING, "Errore nella cancellazione della missione " + missionId, e);
            }
        }, dbExecutor);
    }

    @Override
    public CompletableFuture<List<DeliveryMission>> loadAllMissions() {
        return CompletableFuture.supplyAsync(() -> {
            List<DeliveryMission> missions = new ArrayList<>();
            // Only AVAILABLE and ACTIVE missions are loaded; rows with any other status stay in
            // the table but are skipped.
            String sql = "SELECT * FROM missions WHERE status IN ('AVAILABLE','ACTIVE');";
            try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                while (rs.next()) {
                    missions.add(readMission(rs));
                }
            } catch (SQLException e) {
                // The rows read before the error are still returned, so the list may be partial or
                // empty.
                logger.log(Level.WARNING, "Errore nel caricamento delle missioni", e);
            }
            return missions;
        }, dbExecutor);
    }

    /**
     * Builds the reward and constructor arguments first, then applies the mutable state fields.
     * UUID.fromString and MissionStatus.valueOf throw IllegalArgumentException on malformed text;
     * that is not a SQLException, so it escapes the catch in loadAllMissions and fails the whole
     * future.
     */
    private DeliveryMission readMission(ResultSet rs) throws SQLException {
        List<ItemStack> items = deserializeItems(rs.getString("reward_items"));
        DeliveryReward reward = new DeliveryReward(
                rs.getDouble("reward_money"),
                rs.getInt("reward_vanilla_exp"),
                rs.getInt("reward_courier_exp"),
                items);
        DeliveryMission mission = new DeliveryMission(
                UUID.fromString(rs.getString("mission_id")),
                UUID.fromString(rs.getString("package_id")),
                MissionType.fromString(rs.getString("type")),
                DeliveryDifficulty.fromString(rs.getString("difficulty")),
                rs.getString("sender_npc"),
                rs.getString("receiver_npc"),
                SimpleLocation.deserialize(rs.getString("origin")),
                SimpleLocation.deserialize(rs.getString("destination")),
                rs.getDouble("distance"),
                rs.getLong("created_at"),
                rs.getLong("time_limit"),
                reward);
        mission.setStatus(MissionStatus.valueOf(rs.getString("status")));
        String assigned = rs.getString("assigned_player");
        if (assigned != null) {
            mission.setAssignedPlayer(UUID.fromString(assigned));
        }
        // getLong returns 0 for a NULL column, so an unset timestamp comes back as 0.
        mission.setAcceptedAt(rs.getLong("accepted_at"));
        mission.setCompletedAt(rs.getLong("completed_at"));
        return mission;
    }

    // --- Giocatori ---

    @Override
    public CompletableFuture<Void> savePlayerData(PlayerCourierData data) {
        return CompletableFuture.runAsync(() -> {
            // Upsert on player_id that overwrites every stored column; history is not written here
            // but through appendHistoryEntry into its own table.
            String sql = "INSERT INTO players (player_id, level, experience, completed, cancelled, failed,"
                    + " total_money, cooldown_expires, active_mission) VALUES (?,?,?,?,?,?,?,?,?)"
                    + " ON CONFLICT(player_id) DO UPDATE SET"
                    + " level=excluded.level, experience=excluded.experience, completed=excluded.completed,"
                    + " cancelled=excluded.cancelled, failed=excluded.failed, total_money=excluded.total_money,"
                    + " cooldown_expires=excluded.cooldown_expires, active_mission=excluded.active_mission;";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, data.getPlayerId().toString());
                ps.setInt(2, data.getLevel());
                ps.setLong(3, data.getExperience());
                ps.setInt(4, data.getCompletedDeliveries());
                ps.setInt(5, data.getCancelledDeliveries());
                ps.setInt(6, data.getFailedDeliveries());
                ps.setDouble(7, data.getTotalMoneyEarned());
                ps.setLong(8, data.getCooldownExpiresAt());
                // No active mission is stored as SQL NULL, which readPlayer skips when reading
                // back.
                ps.setString(9, data.getActiveMissionId() != null ? data.getActiveMissionId().toString() : null);
                ps.executeUpdate();
            } catch (SQLException e) {
                logger.log(Level.WARNING, "Errore nel salvataggio dei dati del giocatore " + data.getPlayerId(), e);
            }
        }, dbExecutor);
    }

    @Override
    public CompletableFuture<PlayerCourierData> loadPlayerData(UUID playerId) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "SELECT * FROM players WHERE player_id = ?;";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, playerId.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // A missing row falls through to a fresh object below. A SQLException fails
                    // the future instead, so a read error is not taken for a brand-new player.
                    if (rs.next()) {
                        return readPlayer(rs);
                    }
                }
            } catch (SQLException e) {
                logger.log(Level.WARNING, "Errore nel caricamento dei dati del giocatore " + playerId, e);
                throw new CompletionException(e);
            }
            // A player without a row still has the history table queried, so entries appended
            // before the first player save are attached.
            PlayerCourierData fresh = new PlayerCourierData(playerId);
            // MAX_IN_MEMORY_HISTORY caps how many of the newest entries are kept on the object;
            // offset 0 starts at the most recent.
            fresh.setRecentHistory(loadHistorySync(playerId, PlayerCourierData.MAX_IN_MEMORY_HISTORY, 0));
            return fresh;
        }, dbExecutor);
    }

    /**
     * Counters are restored by replaying increments, e.g. completed = 3 makes three
     * incrementCompleted calls, and money by one addMoneyEarned call.
     */
    private PlayerCourierData readPlayer(ResultSet rs) throws SQLException {
        UUID id = UUID.fromString(rs.getString("player_id"));
        PlayerCourierData data = new PlayerCourierData(id);
        data.setLevel(rs.getInt("level"));
        data.setExperience(rs.getLong("experience"));
        for (int i = 0; i < rs.getInt("completed"); i++) data.incrementCompleted();
        for (int i = 0; i < rs.getInt("cancelled"); i++) data.incrementCancelled();
        for (int i = 0; i < rs.getInt("failed"); i++) data.incrementFailed();
        data.addMoneyEarned(rs.getDouble("total_money"));
        data.setCooldownExpiresAt(rs.getLong("cooldown_expires"));
        String activeMission = rs.getString("active_mission");
        if (activeMission != null) {
            data.setActiveMissionId(UUID.fromString(activeMission));
        }
        // Calls the synchronous loader directly because this already runs on the single database
        // thread; going through loadHistory and waiting would block that thread on a task queued
        // behind itself.
        data.setRecentHistory(loadHistorySync(id, PlayerCourierData.MAX_IN_MEMORY_HISTORY, 0));
        return data;
    }

    @Override
    public CompletableFuture<List<PlayerCourierData>> loadAllPlayerData() {
        return CompletableFuture.supplyAsync(() -> {
            List<PlayerCourierData> list = new ArrayList<>();
            try (Statement st = connection.createStatement();
                 ResultSet rs = st.executeQuery("SELECT * FROM players ORDER BY level DESC, experience DESC;")) {
                while (rs.next()) {
                    // Reads only the ranking fields; cooldown, active mission and history are not
                    // loaded for these objects.
                    UUID id = UUID.fromString(rs.getString("player_id"));
                    PlayerCourierData data = new PlayerCourierData(id);
                    data.setLevel(rs.getInt("level"));
                    data.setExperience(rs.getLong("experience"));
                    for (int i = 0; i < rs.getInt("completed"); i++) data.incrementCompleted();
                    for (int i = 0; i < rs.getInt("cancelled"); i++) data.incrementCancelled();
                    for (int i = 0; i < rs.getInt("failed"); i++) data.incrementFailed();
                    data.addMoneyEarned(rs.getDouble("total_money"));
                    list.add(data);
                }
            } catch (SQLException e) {
                // As with missions, the players read before an error are still returned.
                logger.log(Level.WARNING, "Errore nel caricamento della classifica giocatori", e);
            }
            return list;
        }, dbExecutor);
    }

    // --- NPC ---

    @Override
    public CompletableFuture<Void> saveNPC(DeliveryNPCData npc) {
        return CompletableFuture.runAsync(() -> {
            // Upsert on id that replaces every NPC column, unlike saveMission.
            String sql = "INSERT INTO npcs (id, display_name, role, location, entity_uuid) VALUES (?,?,?,?,?)"
                    + " ON CONFLICT(id) DO UPDATE SET display_name=excluded.display_name, role=excluded.role,"
                    + " location=excluded.location, entity_uuid=excluded.entity_uuid;";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, npc.getId());
                ps.setString(2, npc.getDisplayName());
                ps.setString(3, npc.getRole().name());
                ps.setString(4, npc.getLocation().serialize());
                // A null entity UUID is stored as SQL NULL and read back as null in loadAllNPCs.
                ps.setString(5, npc.getEntityUuid() != null ? npc.getEntityUuid().toString() : null);
                ps.executeUpdate();
            } catch (SQLException e) {
                logger.log(Level.WARNING, "Errore nel salvataggio dell'NPC " + npc.getId(), e);
            }
        }, dbExecutor);
    }

    @Override
    public CompletableFuture<Void> deleteNPC(String id) {
        return CompletableFuture.runAsync(() -> {
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM npcs WHERE id = ?;")) {
                ps.setString(1, id);
                ps.executeUpdate();
            } catch (SQLException e) {
                logger.log(Level.WARNING, "Errore nella cancellazione dell'NPC " + id, e);
            }
        }, dbExecutor);
    }

    @Override
    public CompletableFuture<List<DeliveryNPCData>> loadAllNPCs() {
        return CompletableFuture.supplyAsync(() -> {
            List<DeliveryNPCData> npcs = new ArrayList<>();
            try (Statement st = connection.createStatement();
                 ResultSet rs = st.executeQuery("SELECT * FROM npcs;")) {
                while (rs.next()) {
                    // A NULL entity_uuid becomes a null UUID instead of being parsed.
                    UUID entityUuid = rs.getString("entity_uuid") != null
                            ? UUID.fromString(rs.getString("entity_uuid")) : null;
                    // Role.valueOf throws IllegalArgumentException for a role name outside the
                    // enum; that escapes the SQLException catch and fails the future.
                    npcs.add(new DeliveryNPCData(
                            rs.getString("id"),
                            rs.getString("display_name"),
                            DeliveryNPCData.Role.valueOf(rs.getString("role")),
                            SimpleLocation.deserialize(rs.getString("location")),
                            entityUuid));
                }
            } catch (SQLException e) {
                logger.log(Level.WARNING, "Errore nel caricamento degli NPC", e);
            }
            return npcs;
        }, dbExecutor);
    }

    // --- Cronologia ---

    @Override
    public CompletableFuture<Void> appendHistoryEntry(UUID playerId, DeliveryHistoryEntry entry) {
        return CompletableFuture.runAsync(() -> {
            // Plain insert with no conflict clause: each call adds a new row and SQLite assigns
            // entry_id.
            String sql = "INSERT INTO history (player_id, mission_id, type, difficulty, status, money, exp, timestamp)"
                    + " VALUES (?,?,?,?,?,?,?,?);";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, playerId.toString());
                ps.setString(2, entry.getMissionId().toString());
                ps.setString(3, entry.getType().name());
                ps.setString(4, entry.getDifficulty().name());
                ps.setString(5, entry.getFinalStatus().name());
                ps.setDouble(6, entry.getMoneyEarned());
                ps.setInt(7, entry.getExpEarned());
                ps.setLong(8, entry.getTimestamp());
                ps.executeUpdate();
            } catch (SQLException e) {
                logger.log(Level.WARNING, "Errore nel salvataggio della cronologia per " + playerId, e);
            }
        }, dbExecutor);
    }

    @Override
    public CompletableFuture<List<DeliveryHistoryEntry>> loadHistory(UUID playerId, int limit, int offset) {
        // Queued on dbExecutor like the other operations; code already on that thread calls
        // loadHistorySync directly.
        return CompletableFuture.supplyAsync(() -> loadHistorySync(playerId, limit, offset), dbExecutor);
    }

    /**
     * Pages newest first: limit caps the rows and offset skips that many newer ones, e.g. limit 10
     * and offset 20 return the 21st to 30th most recent entries. Errors are logged and the entries
     * read so far are returned.
     */
    private List<DeliveryHistoryEntry> loadHistorySync(UUID playerId, int limit, int offset) {
        List<DeliveryHistoryEntry> list = new ArrayList<>();
        String sql = "SELECT * FROM history WHERE player_id = ? ORDER BY timestamp DESC LIMIT ? OFFSET ?;";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            ps.setInt(2, limit);
            ps.setInt(3, offset);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(new DeliveryHistoryEntry(
                            UUID.fromString(rs.getString("mission_id")),
                            MissionType.fromString(rs.getString("type")),
                            DeliveryDifficulty.fromString(rs.getString("difficulty")),
                            MissionStatus.valueOf(rs.getString("status")),
                            rs.getDouble("money"),
                            rs.getInt("exp"),
                            rs.getLong("timestamp")));
                }
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Errore nel caricamento della cronologia per " + playerId, e);
        }
        return list;
    }

    // --- Serializzazione item tramite serializzazione integrata di Bukkit ---

    private String serializeItems(List<ItemStack> items) {
        // A null or empty list is stored as an empty string, which deserializeItems turns back
        // into an empty list without decoding.
        if (items == null || items.isEmpty()) {
            return "";
        }
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             BukkitObjectOutputStream out = new BukkitObjectOutputStream(bos)) {
            // The count goes first so the reader knows how many objects follow, e.g. two rewards
            // produce the int 2 followed by two ItemStack objects.
            out.writeInt(items.size());
            for (ItemStack item : items) {
                out.writeObject(item);
            }
            // Base64 turns the binary object stream into text for the TEXT column.
            return Base64.getEncoder().encodeToString(bos.toByteArray());
        } catch (IOException e) {
            logger.log(Level.WARNING, "Errore nella serializzazione degli item di ricompensa", e);
            // On a write error the mission is saved with no reward items.
            return "";
        }
    }

    private List<ItemStack> deserializeItems(String raw) {
        List<ItemStack> items = new ArrayList<>();
        if (raw == null || raw.isEmpty()) {
            return items;
        }
        // Text that is not valid Base64 makes decode throw IllegalArgumentException, which the
        // catch below does not handle.
        try (ByteArrayInputStream bis = new ByteArrayInputStream(Base64.getDecoder().decode(raw));
             BukkitObjectInputStream in = new BukkitObjectInputStream(bis)) {
            // Reads the count written by serializeItems, then exactly that many objects.
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                items.add((ItemStack) in.readObject());
            }
        } catch (IOException | ClassNotFoundException e) {
            // On a read error the items decoded before it are kept and returned.
            logger.log(Level.WARNING, "Errore nella deserializzazione degli item di ricompensa", e);
        }
        return items;
    }
}

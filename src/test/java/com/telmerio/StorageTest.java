/*
 * Starts the plug-in on a TestServer for each storage type and drives missions through the API and
 * console lines. It then reads the storage provider directly with loadHistory and joins the
 * returned futures on the test thread. The paging test fills one player's history with 52
 * cancelled missions and checks that pages of 45 join up, come out newest first, agree with the
 * history GUI and stay full when read just after a write. The restart test builds courier data
 * plus a completed, an active and an available mission in one server, closes it and opens a second
 * server on the same folder, so only what reached disk can pass. The MYSQL test checks the
 * fallback warning and that the data lands in the SQLite file.
 */
package com.telmerio;

import static com.telmerio.manager.MissionManager.AcceptResult.SUCCESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerio.api.DeliverySystemAPI;
import com.telmerio.model.DeliveryDifficulty;
import com.telmerio.model.DeliveryHistoryEntry;
import com.telmerio.model.DeliveryMission;
import com.telmerio.model.MissionStatus;
import com.telmerio.model.MissionType;
import com.telmerio.model.PlayerCourierData;
import com.telmerio.storage.StorageProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Both storage providers: history paging, a restart keeping everything, the MYSQL fallback. */
class StorageTest {

    /**
     * Each test invocation gets its own empty folder, so the two storage types never see each
     * other's files; within one test, both servers share it, which is what lets data cross the
     * restart.
     */
    @TempDir
    Path dir;

    /**
     * Renders the base reward as "TYPE xN" entries joined by ", "; a reward of two diamonds gives
     * "DIAMOND x2", which is what the restart test expects for both missions.
     */
    static String items(DeliveryMission m) {
        List<String> out = new ArrayList<>();
        for (ItemStack item : m.getBaseReward().getItems()) {
            out.add(item.getType() + " x" + item.getAmount());
        }
        return String.join(", ", out);
    }

    /**
     * Packs every counter the restart must keep into one string so a single assertEquals compares
     * before and after; %.2f rounds money, so a difference below a cent would not show.
     */
    static String describe(PlayerCourierData d) {
        return String.format("level %d exp %d done %d cancelled %d failed %d money %.2f cooldown %d active %s",
                d.getLevel(), d.getExperience(), d.getCompletedDeliveries(), d.getCancelledDeliveries(),
                d.getFailedDeliveries(), d.getTotalMoneyEarned(), d.getCooldownExpiresAt(), d.getActiveMissionId());
    }

    @ParameterizedTest
    @ValueSource(strings = {"SQLITE", "YAML"})
    void historyIsPagedNewestFirstAndReadableRightAfterAWrite(String type) throws Exception {
        // With the cooldown at 0, Steve can be assigned the next mission right after cancelling
        // the previous one, which the 52 back-to-back assignments below need.
        try (TestServer s = TestServer.withNpcs(dir, "storage.type", type, "missions.cooldown-seconds", 0)) {
            DeliverySystemAPI api = s.plugin.getAPI();
            Player steve = s.server.getPlayerExact("Steve");
            for (int i = 0; i < 52; i++) {
                // First mission FRAGILE, last URGENT, the rest NORMAL, so the oldest and newest
                // entries can be recognised after paging.
                MissionType t = i == 0 ? MissionType.FRAGILE : i == 51 ? MissionType.URGENT : MissionType.NORMAL;
                DeliveryMission m = MissionRulesTest.create(s, t, DeliveryDifficulty.EASY);
                assertEquals(SUCCESS, api.assignDelivery(steve, m.getMissionId()));
                assertTrue(api.cancelActiveDelivery(steve));
                // Spaces the cancellations apart so consecutive entries get different timestamps,
                // which the strict greater-than ordering check below needs.
                Thread.sleep(2);
            }
            s.run("wait 1");
            // SQLite keeps every entry; YAML keeps the latest 50 inside the player data
            int kept = type.equals("YAML") ? 50 : 52;
            StorageProvider db = s.plugin.getStorageManager().getProvider();
            List<DeliveryHistoryEntry> all = new ArrayList<>(db.loadHistory(steve.getUniqueId(), 45, 0).join());
            assertEquals(45, all.size());
            // The second page at offset 45 holds the remainder: 52 - 45 = 7 entries for SQLite, 50
            // - 45 = 5 for YAML, so the two pages together equal kept.
            all.addAll(db.loadHistory(steve.getUniqueId(), 45, 45).join());
            assertEquals(kept, all.size());
            // Offset 10, limit 3 must return the ids at positions 10 to 12 of the concatenated
            // pages, so offsets count in the same newest-first order as paging.
            assertEquals(all.subList(10, 13).stream().map(DeliveryHistoryEntry::getMissionId).toList(),
                    db.loadHistory(steve.getUniqueId(), 3, 10).join().stream().map(e -> e.getMissionId()).toList());
            // Newest first: the last mission cancelled, the URGENT one, heads the first page.
            assertEquals(MissionType.URGENT, all.get(0).getType());
            // FRAGILE is last only under SQLite; YAML trimmed to 50 dropped the two oldest entries
            // (FRAGILE and the first NORMAL), so its last entry is NORMAL.
            assertEquals(kept == 52, all.get(kept - 1).getType() == MissionType.FRAGILE);
            for (int i = 1; i < kept; i++) {
                assertTrue(all.get(i - 1).getTimestamp() > all.get(i).getTimestamp(), "entry " + i);
            }
            // Page 2 of the history GUI must list the same entries as the provider's second page:
            // each entry shows as one YELLOW_DYE x1 item, and counting those gives 7 for SQLite
            // and 5 for YAML.
            String out = s.run("as Steve /delivery history 2", "wait 0.3");
            assertTrue(out.contains("[Steve] opens \"Cronologia Consegne - 2\"\n"), out);
            assertEquals(kept - 45, out.split("YELLOW_DYE x1 \"").length - 1, out);
            // a read right after a write still finds the stored history
            for (int i = 0; i < 10; i++) {
                DeliveryMission m = MissionRulesTest.create(s, MissionType.NORMAL, DeliveryDifficulty.EASY);
                assertEquals(SUCCESS, api.assignDelivery(steve, m.getMissionId()));
                assertTrue(api.cancelActiveDelivery(steve));
                // The history only grows here, so a first page shorter than 45 would mean the read
                // missed entries that were already stored.
                assertEquals(45, db.loadHistory(steve.getUniqueId(), 45, 0).join().size(), "read " + i);
            }
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"SQLITE", "YAML"})
    void restartKeepsNpcsMissionsCourierDataAndHistory(String type) throws Exception {
        // A 300 s cooldown leaves a cooldown timestamp to compare, base experience 400 must lift
        // the level above 1 after one delivery (asserted below), and a single pool entry with
        // chance 1.0 and amounts 2 to 2 makes every reward exactly two diamonds.
        Object[] settings = {"storage.type", type, "missions.cooldown-seconds", 300,
            "rewards.base-experience-courier", 400, "rewards.item-rewards.pool",
            List.of(Map.of("material", "DIAMOND", "chance", 1.0, "min-amount", 2, "max-amount", 2))};
        UUID done;
        UUID active;
        UUID available;
        String before;
        // First run: one mission is completed, one is left active with Steve and one is left
        // available, then closing the server ends the run.
        try (TestServer s = TestServer.withNpcs(dir, settings)) {
            DeliverySystemAPI api = s.plugin.getAPI();
            Player steve = s.server.getPlayerExact("Steve");
            done = MissionRulesTest.create(s, MissionType.NORMAL, DeliveryDifficulty.EASY).getMissionId();
            assertEquals(SUCCESS, api.assignDelivery(steve, done));
            assertTrue(s.run("interact Steve Casa").contains("Consegna completata!"));
            active = MissionRulesTest.create(s, MissionType.URGENT, DeliveryDifficulty.HARD).getMissionId();
            assertEquals(SUCCESS, api.assignDelivery(steve, active));
            available = MissionRulesTest.create(s, MissionType.VALUABLE, DeliveryDifficulty.EXTREME).getMissionId();
            s.run("wait 0.3");
            PlayerCourierData data = api.getCourierData(steve.getUniqueId());
            // These checks ensure the snapshot holds non-default values, so a field that was not
            // saved would show up as a difference after the restart.
            assertTrue(data.getLevel() > 1 && data.getCooldownExpiresAt() > 0 && data.getTotalMoneyEarned() > 0);
            before = describe(data);
        }
        // Second run on the same folder: only Steve joins and no NPC is created, so the villagers
        // listed below must come from storage.
        try (TestServer s = new TestServer(dir, settings)) {
            DeliverySystemAPI api = s.plugin.getAPI();
            String out = s.run("join Steve op", "wait 0.3", "entities");
            assertTrue(out.contains(" VILLAGER \"Posta [Mittente]\"\n"), out);
            assertTrue(out.contains(" VILLAGER \"Casa [Destinatario]\"\n"), out);
            UUID steve = s.server.getPlayerExact("Steve").getUniqueId();
            assertEquals(before, describe(api.getCourierData(steve)));
            // The completed mission is no longer a live mission; it survives only as the history
            // entry checked below.
            assertNull(api.getDelivery(done));
            DeliveryMission free = api.getDelivery(available);
            assertEquals(MissionStatus.AVAILABLE, free.getStatus());
            assertEquals(MissionType.VALUABLE, free.getType());
            assertEquals("DIAMOND x2", items(free));
            DeliveryMission mine = api.getActiveDelivery(steve);
            assertEquals(active, mine.getMissionId());
            assertEquals(steve, mine.getAssignedPlayer());
            // Both the available and the active mission keep their reward items through the save
            // and load.
            assertEquals("DIAMOND x2", items(mine));
            StorageProvider db = s.plugin.getStorageManager().getProvider();
            List<DeliveryHistoryEntry> history = db.loadHistory(steve, 10, 0).join();
            assertEquals(1, history.size());
            assertEquals(done, history.get(0).getMissionId());
            assertEquals(MissionStatus.COMPLETED, history.get(0).getFinalStatus());
            // The restored active mission can still be completed at the restored receiver NPC.
            out = s.run("interact Steve Casa");
            assertTrue(out.contains("[Steve] Consegna completata!"), out);
        }
    }

    @Test
    void mysqlWarnsAndFallsBackToSqlite() throws Exception {
        try (TestServer s = new TestServer(dir, "storage.type", "MYSQL")) {
            String out = s.run("join Steve op", "as Steve /deliveryadmin create sender posta Posta", "wait 0.3");
            assertTrue(out.contains("[DeliverySystem] WARNING: Il backend MYSQL non è ancora implementato in questa"
                    + " versione: uso SQLite come fallback.\n"), out);
            assertTrue(out.contains("[Steve] NPC Posta creato come SENDER."), out);
            // The fallback shows on disk: the SQLite file database.db exists and no YAML data
            // folder was made.
            assertTrue(Files.exists(dir.resolve("plugins/DeliverySystem/database.db")));
            assertFalse(Files.exists(dir.resolve("plugins/DeliverySystem/data")));
        }
        // No settings, so config.yml from the first run is left as it is, still MYSQL; the
        // fallback runs again and the NPC is read back from the same database.db.
        try (TestServer s = new TestServer(dir)) {
            assertTrue(s.run("entities").contains(" VILLAGER \"Posta [Mittente]\"\n"));
        }
    }
}

/*
 * Drives a simulated server through the plugin API and chat-style commands, then checks the
 * mission rules by the messages, payouts, balances and courier data they produce. Each test opens
 * its own TestServer with config overrides given as key/value pairs, and closes it through
 * try-with-resources. Helpers create missions, look up players and courier data, run one complete
 * delivery with a backdated accept time, and pull the paid amount out of the economy line. Config
 * changed during a test takes effect for the missions that come after it.
 */
package com.telmerio;

import static com.telmerio.manager.MissionManager.AcceptResult.ALREADY_ACTIVE;
import static com.telmerio.manager.MissionManager.AcceptResult.NOT_FOUND;
import static com.telmerio.manager.MissionManager.AcceptResult.NO_PERMISSION;
import static com.telmerio.manager.MissionManager.AcceptResult.ON_COOLDOWN;
import static com.telmerio.manager.MissionManager.AcceptResult.SUCCESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerio.api.DeliverySystemAPI;
import com.telmerio.model.DeliveryDifficulty;
import com.telmerio.model.DeliveryMission;
import com.telmerio.model.MissionType;
import com.telmerio.model.PlayerCourierData;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules behind accepting, paying and generating missions. */
class MissionRulesTest {

    /**
     * JUnit gives each test a fresh temporary directory, so the servers of different tests do not
     * share files.
     */
    @TempDir
    Path dir;

    /**
     * Every mission built here runs from "posta" to "casa", so a delivery is finished by
     * interacting with the Casa NPC.
     */
    static DeliveryMission create(TestServer s, MissionType type, DeliveryDifficulty difficulty) {
        return s.plugin.getAPI().createDelivery("posta", "casa", type, difficulty);
    }

    static Player player(TestServer s, String name) {
        return s.server.getPlayerExact(name);
    }

    /**
     * Courier data is keyed by the player's UUID, so the player has to be online for this lookup
     * to work.
     */
    static PlayerCourierData courier(TestServer s, String name) {
        return s.plugin.getAPI().getCourierData(player(s, name).getUniqueId());
    }

    /** Steve accepts a NORMAL EASY mission accepted `ago` seconds back and hands it to the receiver. */
    static String deliver(TestServer s, long ago) {
        DeliveryMission m = create(s, MissionType.NORMAL, DeliveryDifficulty.EASY);
        assertEquals(SUCCESS, s.plugin.getAPI().assignDelivery(player(s, "Steve"), m.getMissionId()));
        // Moving acceptedAt back by ago seconds makes the delivery count as that much time used.
        // For example, ago 420 against a 600 s limit uses 70%.
        m.setAcceptedAt(System.currentTimeMillis() - ago * 1000);
        s.run();
        return s.run("interact Steve Casa");
    }

    static String paid(String out) {
        // Captures the amount that follows "+" in the economy line for Steve. If there is no such
        // line, the assertion fails and shows the whole output.
        Matcher m = Pattern.compile("\\[economy\\] Steve \\+(\\S+) ").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    @Test
    void acceptRefusalsComeInOrderAndChangeNothing() throws Exception {
        // The cooldown is 60 s here, so a cooldown is still running when the refusals are checked.
        try (TestServer s = TestServer.withNpcs(dir, "missions.cooldown-seconds", 60)) {
            // Alex loses the urgent permission, so the URGENT mission can later fail on permission
            // alone.
            s.run("join Alex", "perm Alex deliverysystem.mission.urgent false", "wait 0.3");
            DeliverySystemAPI api = s.plugin.getAPI();
            Player alex = player(s, "Alex");
            DeliveryMission first = create(s, MissionType.NORMAL, DeliveryDifficulty.EASY);
            UUID other = create(s, MissionType.NORMAL, DeliveryDifficulty.EASY).getMissionId();
            UUID urgent = create(s, MissionType.URGENT, DeliveryDifficulty.EASY).getMissionId();
            UUID unknown = UUID.randomUUID();
            assertEquals(SUCCESS, api.assignDelivery(alex, first.getMissionId()));
            // Forcing a running cooldown means that, while a mission is active, all four refusal
            // reasons hold at once for the urgent and unknown ids.
            courier(s, "Alex").setCooldownExpiresAt(System.currentTimeMillis() + 60_000);
            // active mission + cooldown: already active wins over not found, permission, cooldown
            for (UUID id : List.of(other, urgent, unknown)) {
                assertEquals(ALREADY_ACTIVE, api.assignDelivery(alex, id));
            }
            // Cancelling removes the active mission. The remaining refusals then surface in the
            // order not found, then permission, then cooldown.
            assertTrue(api.cancelActiveDelivery(alex));
            assertEquals(NOT_FOUND, api.assignDelivery(alex, unknown));
            assertEquals(NO_PERMISSION, api.assignDelivery(alex, urgent));
            assertEquals(ON_COOLDOWN, api.assignDelivery(alex, other));
            // None of the refused accepts may assign a mission.
            assertNull(api.getActiveDelivery(alex.getUniqueId()));
            // Two missions remain available, other and urgent. The cancelled first mission does
            // not come back, and refusals remove nothing.
            assertEquals(2, api.getAvailableDeliveries().size());
            // The command path must give the same refusals as the API, as chat messages in the
            // same order.
            String out = s.run("as Alex /delivery accept " + urgent, "as Alex /delivery accept " + unknown);
            assertTrue(out.endsWith("[Alex] Non hai il permesso per farlo.\n"
                    + "[Alex] Nessuna missione disponibile con quell'id.\n"), out);
        }
    }

    @Test
    void cancelAppliesCooldownThatTheBypassPermissionSkips() throws Exception {
        // The cancel below sets this 90 s cooldown on its own, without any forced expiry.
        try (TestServer s = TestServer.withNpcs(dir, "missions.cooldown-seconds", 90)) {
            s.run("join Alex", "wait 0.3");
            String a = create(s, MissionType.NORMAL, DeliveryDifficulty.EASY).getMissionId().toString();
            String b = create(s, MissionType.NORMAL, DeliveryDifficulty.EASY).getMissionId().toString();
            String out = s.run("as Alex /delivery accept " + a, "as Alex /delivery cancel",
                    "as Alex /delivery accept " + b);
            assertTrue(out.contains("[Alex] Missione annullata. Il pacco è stato rimosso.\n"), out);
            // The seconds shown may read 89 or 90, since time passes between the cancel and the
            // second accept.
            assertTrue(Pattern.compile("\\[Alex\\] Devi attendere ancora (89|90) secondi prima di accettare"
                    + " un'altra missione\\.\n$").matcher(out).find(), out);
            assertEquals(1, courier(s, "Alex").getCancelledDeliveries());
            // With the bypass permission, the same accept goes through even though the cooldown is
            // still running.
            out = s.run("perm Alex deliverysystem.bypass.cooldown", "as Alex /delivery accept " + b);
            assertTrue(out.contains("[Alex] Missione NORMAL accettata!"), out);
        }
    }

    @Test
    void timingFactorGivesEarlyBonusOnTimeAndLatePenaltyWithFloor() throws Exception {
        // A late penalty of 20% and an early bonus of 40% for finishing within 70% of the limit.
        // Item rewards are off, so only money shows in the output.
        try (TestServer s = TestServer.withNpcs(dir, "missions.cooldown-seconds", 0,
                "rewards.item-rewards.enabled", false,
                "missions.early-bonus-threshold-percent", 30, "missions.early-bonus-percent", 40,
                "missions.late-penalty-percent", 20)) {
            // NORMAL EASY pays 100 with a 600 s limit; early = at most 70% (420 s) used
            List<String> paid = new ArrayList<>();
            // 0 and 420 s are early (140), 421 and 600 s are on time (100), and 700 s is late
            // (80).
            for (long ago : new long[] {0, 420, 421, 600, 700}) {
                paid.add(paid(deliver(s, ago)));
            }
            // A 100% penalty still pays 10.00, not zero, so late pay has a floor. The total
            // balance is 140+140+100+100+80+10 = 570.
            s.plugin.getConfig().set("missions.late-penalty-percent", 100);
            String out = deliver(s, 700);
            paid.add(paid(out));
            assertTrue(out.contains("[Steve] title: Consegna Completata! / Penalità di ritardo applicata"), out);
            assertEquals(List.of("140.00", "140.00", "100.00", "100.00", "80.00", "10.00"), paid);
            assertEquals(570.0, s.server.getEconomy().getBalance(player(s, "Steve")), 1e-9);
        }
    }

    @Test
    void rewardAndTimeLimitFollowTypeAndDifficultyConfig() throws Exception {
        // The base values and the type and difficulty multipliers are set so the products can be
        // checked exactly.
        try (TestServer s = TestServer.withNpcs(dir, "missions.cooldown-seconds", 0,
                "rewards.item-rewards.enabled", false,
                "missions.early-bonus-percent", 0, "rewards.base-money", 80.0, "rewards.base-experience-vanilla", 15,
                "rewards.base-experience-courier", 30, "missions.types.URGENT.reward-multiplier", 1.5,
                "missions.types.URGENT.time-multiplier", 0.5, "missions.types.NORMAL.time-multiplier", 0.01,
                "missions.difficulty.HARD.reward-multiplier", 2.1, "missions.difficulty.HARD.exp-reward", 45)) {
            // The NORMAL EASY limit is expected to be 30 s when the NORMAL time multiplier is
            // 0.01.
            assertEquals(30, create(s, MissionType.NORMAL, DeliveryDifficulty.EASY).getTimeLimitSeconds());
            DeliveryMission m = create(s, MissionType.URGENT, DeliveryDifficulty.HARD);
            assertEquals(300, m.getTimeLimitSeconds());
            assertEquals(SUCCESS, s.plugin.getAPI().assignDelivery(player(s, "Steve"), m.getMissionId()));
            // The mission is delivered right after it is accepted, and the early bonus is 0, so no
            // timing factor changes the reward.
            String out = s.run("interact Steve Casa");
            // money 80*1.5*2.1, vanilla round(15*3.15)=47, courier round((30+45)*1.5)=113
            assertTrue(out.contains("[economy] Steve +252.00 (balance 252.00)\n[Steve] +47 exp\n"), out);
            assertTrue(out.contains("[Steve] Consegna completata! Hai guadagnato 252.00 e 113 esperienza corriere."),
                    out);
            assertEquals(113, courier(s, "Steve").getExperience());
        }
    }

    @Test
    void oneRewardGivesSeveralLevelsKeepsLeftoverAndStopsAtMaxLevel() throws Exception {
        // 500 base courier exp plus the EASY exp gives 510 per delivery. Max level is 4.
        try (TestServer s = TestServer.withNpcs(dir, "missions.cooldown-seconds", 0,
                "rewards.item-rewards.enabled", false,
                "missions.early-bonus-percent", 0, "rewards.base-experience-courier", 500,
                "levels.base-exp-required", 120, "levels.exp-increment-per-level", 30, "levels.max-level", 4)) {
            // 510 exp a delivery; level n needs 120 + 30n: 150, 180, 210, 240
            String out = deliver(s, 0);
            assertTrue(out.contains("[Steve] LIVELLO SU! Hai raggiunto il livello 3!"), out);
            assertEquals(3, courier(s, "Steve").getLevel());
            assertEquals(180, courier(s, "Steve").getExperience());
            // 180+510 = 690, and 690-210 = 480 reaches level 4. Exp is then held at 240, the level
            // 4 requirement.
            deliver(s, 0);
            assertEquals(4, courier(s, "Steve").getLevel());
            assertEquals(240, courier(s, "Steve").getExperience());
            // At max level, more exp gives no level-up message and leaves both level and exp
            // unchanged.
            assertFalse(deliver(s, 0).contains("LIVELLO SU"));
            assertEquals(4, courier(s, "Steve").getLevel());
            assertEquals(240, courier(s, "Steve").getExperience());
        }
    }

    @Test
    void typeChoiceIsWeightedSkipsDisabledAndNightOnlyByDay() throws Exception {
        // URGENT, VALUABLE and SECRET are disabled. NIGHT has a weight large enough to dominate
        // whenever it is allowed.
        try (TestServer s = TestServer.withNpcs(dir, "missions.types.NORMAL.weight", 1,
                "missions.types.FRAGILE.weight", 40,
                "missions.types.NIGHT.weight", 1000, "missions.types.URGENT.enabled", false,
                "missions.types.VALUABLE.enabled", false, "missions.types.SECRET.enabled", false)) {
            DeliverySystemAPI api = s.plugin.getAPI();
            // The test treats tick 23001 as day, so NIGHT must be left out and only NORMAL (1) and
            // FRAGILE (40) remain.
            s.run("time 23001");
            List<MissionType> day = new ArrayList<>();
            for (int i = 0; i < 60; i++) {
                day.add(api.generateRandomDelivery().getType());
            }
            assertTrue(day.stream().allMatch(t -> t == MissionType.NORMAL || t == MissionType.FRAGILE), "" + day);
            // FRAGILE is expected about 40/41 of the time, so more than 45 of 60 rolls must be
            // FRAGILE.
            assertTrue(day.stream().filter(t -> t == MissionType.FRAGILE).count() > 45, "" + day);
            // At tick 13000, NIGHT becomes eligible, and with weight 1000 it should appear within
            // 20 rolls.
            s.run("time 13000");
            List<MissionType> night = new ArrayList<>();
            for (int i = 0; i < 20; i++) {
                night.add(api.generateRandomDelivery().getType());
            }
            assertTrue(night.contains(MissionType.NIGHT), "" + night);
            s.plugin.getConfig().set("missions.types.NORMAL.enabled", false);
            s.plugin.getConfig().set("missions.types.FRAGILE.enabled", false);
            // Only NIGHT is left enabled, and it is day, so no type qualifies and generation
            // returns null.
            s.run("time 1000");
            assertNull(api.generateRandomDelivery());
            s.plugin.getConfig().set("missions.types.NIGHT.enabled", false);
            s.run("time 18000");
            // With every type disabled, generation returns null even at night.
            assertNull(api.generateRandomDelivery());
            // 60 day rolls plus 20 night rolls make 80 missions, so the null results added nothing
            // to the available list.
            assertEquals(80, api.getAvailableDeliveries().size());
        }
    }

    @Test
    void acceptTakesAnIdPrefixAndTabOffersShortIds() throws Exception {
        try (TestServer s = TestServer.withNpcs(dir)) {
            String a = create(s, MissionType.NORMAL, DeliveryDifficulty.EASY).getMissionId().toString();
            String b = create(s, MissionType.NORMAL, DeliveryDifficulty.EASY).getMissionId().toString();
            // Tab completion offers the first 8 hex characters of each available mission id, in an
            // order the test does not rely on.
            String out = s.run("tab Steve /delivery accept ");
            Matcher tab = Pattern.compile("\\[Steve\\] tab: \\[([0-9a-f]{8}), ([0-9a-f]{8})\\]\n").matcher(out);
            assertTrue(tab.matches(), out);
            assertEquals(List.of(a.substring(0, 8), b.substring(0, 8)).stream().sorted().toList(),
                    List.of(tab.group(1), tab.group(2)).stream().sorted().toList());
            // A string that starts no id, and a full UUID that matches no mission, give the same
            // not-found message.
            out = s.run("as Steve /delivery accept xyz", "as Steve /delivery accept " + UUID.randomUUID());
            assertEquals("[Steve] Nessuna missione disponibile con quell'id.\n".repeat(2), out);
            // The uppercase 8-character prefix still picks mission a, so prefix matching ignores
            // case.
            out = s.run("as Steve /delivery accept " + a.substring(0, 8).toUpperCase());
            assertTrue(out.contains("[Steve] Missione NORMAL accettata!"), out);
            assertEquals(a, s.plugin.getAPI().getActiveDelivery(player(s, "Steve").getUniqueId())
                    .getMissionId().toString());
        }
    }
}

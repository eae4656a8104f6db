/*
 * Drives the delivery plugin end to end through TestServer. Each test opens a server on a
 * temporary folder, types console lines with run (join, as <player> <command>, click, interact,
 * tp, wait and similar) and checks the returned console text, the public DeliverySystemAPI and the
 * stored data. The helpers at the top build the usual setup with two NPCs and two players, create
 * missions through the API and turn a mission into its accept command. Tests that open a second
 * server on the same folder check what survived the restart.
 */
package com.telmerio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerio.api.DeliverySystemAPI;
import com.telmerio.manager.MissionManager.AcceptResult;
import com.telmerio.manager.MissionManager.CompleteResult;
import com.telmerio.model.DeliveryDifficulty;
import com.telmerio.model.DeliveryMission;
import com.telmerio.model.MissionStatus;
import com.telmerio.model.MissionType;
import com.telmerio.model.PlayerCourierData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInEntity;
import standin.StandInPlayer;

/** One test for each job of the plug-in, through the console of the stand-in server. */
class JobsTest {

    /** Reward items pinned: always two emeralds. */
    private static final List<Map<String, Object>> EMERALDS =
            List.of(Map.of("material", "EMERALD", "chance", 1.0, "min-amount", 2, "max-amount", 2));

    /**
     * JUnit gives each test a fresh empty folder. Tests that open two servers in a row reuse it
     * within the test, which is how persistence is checked.
     */
    @TempDir
    Path dir;

    /**
     * Steve (op) and Alex online, sender "posta" at 0 64 0 and receiver "casa" at 120 64 0, Steve
     * back at 0 64 0; no random pool and no reward items unless settings say otherwise.
     */
    private TestServer start(Object... settings) throws IOException {
        // Defaults go first and the caller's pairs after them; tests such as npcDelivery and
        // missionPool rely on the later pair winning. Setting max-available-missions to 0 keeps
        // the random pool empty, so only missions the test creates are listed.
        List<Object> all = new ArrayList<>(List.of("missions.max-available-missions", 0,
                "rewards.item-rewards.enabled", false));
        all.addAll(List.of(settings));
        TestServer s = TestServer.withNpcs(dir, all.toArray());
        // Alex joins here. The tp puts Steve back at the sender after withNpcs used him to place
        // the receiver.
        s.run("join Alex", "tp Steve 0 64 0", "wait 0.3");
        return s;
    }

    /** Asserts that out holds every part. */
    private static void has(String out, String... parts) {
        for (String part : parts) {
            // out is the failure message, so a missing part prints the whole console text.
            assertTrue(out.contains(part), out);
        }
    }

    private static DeliverySystemAPI api(TestServer s) {
        // Loaded from the services manager rather than from the plugin, so every test also relies
        // on the plugin having registered it there; enableAndDisable checks both are the same
        // object.
        return s.server.getServicesManager().load(DeliverySystemAPI.class);
    }

    private static DeliveryMission mission(TestServer s, MissionType type, DeliveryDifficulty difficulty) {
        return api(s).createDelivery("posta", "casa", type, difficulty);
    }

    private static String accept(String player, DeliveryMission m) {
        // Uses the first 8 characters of the mission UUID, the short form the accept command and
        // its tab completion work with; a UUID starting 1a2b3c4d- gives "as Steve /delivery accept
        // 1a2b3c4d".
        return "as " + player + " /delivery accept " + m.getMissionId().toString().substring(0, 8);
    }

    private static UUID id(String player) {
        // Lets tests look players up by name after they quit or across a restart, as joinAndQuit
        // does.
        return StandInPlayer.offlineUuid(player);
    }

    private static PlayerCourierData data(TestServer s, String player) {
        return api(s).getCourierData(id(player));
    }

    @Test
    void enableAndDisable() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            assertTrue(new File(s.plugin.getDataFolder(), "config.yml").isFile());
            assertSame(s.plugin.getAPI(), api(s));
            s.run("join Steve op", "as Steve /deliveryadmin create sender posta Posta", "tp Steve 120 64 0",
                    "as Steve /deliveryadmin create receiver casa Casa", "wait 0.3");
            mission(s, MissionType.NORMAL, DeliveryDifficulty.EASY);
            String out = s.run("stop");
            has(out, "VILLAGER \"Posta [Mittente]\"", "VILLAGER \"Casa [Destinatario]\"");
            // Order matters: the NPC entities must be removed before the disable message is
            // logged.
            assertTrue(out.indexOf("[world] removed") < out.indexOf("disabilitato correttamente"), out);
        }
        try (TestServer s = new TestServer(dir, "missions.max-available-missions", 2)) {
            String out = s.run("entities");
            has(out, "[DeliverySystem] Caricati 2 NPC di consegna.",
                    "[DeliverySystem] Caricate 1 missioni (attive + disponibili).", "[world] 2 entities",
                    "VILLAGER \"Posta [Mittente]\"\n");
            assertEquals(1, api(s).getAvailableDeliveries().size());
            s.server.ticks(100);
            // 100 ticks is five seconds of server time at 20 ticks per second.
            assertEquals(2, api(s).getAvailableDeliveries().size(), "the generation task runs");
        }
    }

    @Test
    void deliveryHelp() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            // Steve is op and Alex is not, so the two help listings differ. An unknown subcommand
            // and a console sender each get their own message.
            String out = s.run("join Steve op", "as Steve /delivery help", "join Alex",
                    "as Alex /delivery help", "as Alex /delivery boh", "/delivery cancel", "stop");
            // startsWith pins the enable lines as the very first output, with SQLITE as the
            // default storage.
            assertTrue(out.startsWith("[DeliverySystem] Enabling DeliverySystem v1.0.0\n"
                    + "[DeliverySystem] DeliverySystem abilitato con successo. Storage: SQLITE\n"), out);
            has(out, "[Steve] === DeliverySystem ===\n"
                    + "[Steve] /delivery - Apri il menu delle missioni disponibili\n");
            has(out, "[Steve] /delivery reload - Ricarica la configurazione",
                    "[Alex] /delivery leaderboard - Classifica dei migliori corrieri",
                    "[Alex] Comando sconosciuto. Usa /delivery help.",
                    "[console] Questo comando può essere usato solo da un giocatore.",
                    "[DeliverySystem] DeliverySystem disabilitato correttamente.\n");
            // The reload line is hidden from a player without the permission.
            assertFalse(out.contains("[Alex] /delivery reload"), out);
        }
    }

    @Test
    void availableMissionsMenu() throws Exception {
        try (TestServer s = start()) {
            String out = s.run("as Steve /delivery");
            // With no missions, the 54-slot menu shows a barrier in slot 22 and the close button
            // in slot 49.
            has(out, "[Steve] opens \"Consegne Disponibili - 1\"\n"
                    + "  22: BARRIER x1 \"Nessuna missione disponibile\" | Riprova più tardi.\n"
                    + "  49: BARRIER x1 \"Chiudi\"\n");
            mission(s, MissionType.NORMAL, DeliveryDifficulty.NORMAL);
            out = s.run("as Steve /delivery");
            // One NORMAL/NORMAL mission over the 120 blocks between sender and receiver gives,
            // with the default config, a 10:00 limit and 150.00 plus 45 courier exp.
            has(out, "  0: PAPER x1 \"NORMAL - NORMAL\" | Difficoltà: NORMAL | Mittente: Posta"
                    + " | Destinazione: Casa | Distanza: 120 blocchi | Tempo limite: 10:00"
                    + " | Ricompensa: 150.00 + 45 exp corriere |  | Clicca per accettare\n"
                    + "  49: BARRIER x1 \"Chiudi\"\n");
            // 45 more missions plus the first make 46, one more than the 45 mission slots 0–44.
            // Page 1 therefore ends at slot 44, and slot 53 holds the next-page arrow.
            for (int i = 0; i < 45; i++) {
                mission(s, MissionType.URGENT, DeliveryDifficulty.EASY);
            }
            out = s.run("as Steve /delivery");
            assertTrue(out.contains("\n  44: ") && !out.contains("\n  45: "), out);
            has(out, "  49: BARRIER x1 \"Chiudi\"\n  53: ARROW x1 \"Pagina successiva\"\n");
        }
    }

    @Test
    void acceptMission() throws Exception {
        try (TestServer s = start()) {
            DeliveryMission m = mission(s, MissionType.NORMAL, DeliveryDifficulty.NORMAL);
            DeliveryMission urgent = mission(s, MissionType.URGENT, DeliveryDifficulty.NORMAL);
            DeliveryMission other = mission(s, MissionType.NORMAL, DeliveryDifficulty.EASY);
            DeliveryMission next = mission(s, MissionType.NORMAL, DeliveryDifficulty.HARD);
            // A bare accept prints usage, and "zzzzzzzz" matches no mission id.
            String out = s.run("as Steve /delivery accept", "as Steve /delivery accept zzzzzzzz", accept("Steve", m),
                    "inv Steve");
            has(out, "[Steve] Argomenti non validi. Uso: /delivery accept <id>\n"
                    + "[Steve] Nessuna missione disponibile con quell'id.\n");
            has(out, "[Steve] title: Missione Accettata! / Consegna entro 10:00\n"
                    + "[Steve] Missione NORMAL accettata! Consegna il pacco a world (120, 64, 0).\n");
            // The package has its own UUID, separate from the mission's; both are shown shortened
            // to 8 characters.
            String pkg = m.getPackageId().toString().substring(0, 8);
            has(out, "  0: BUNDLE x1 \"Pacco di Consegna #" + pkg + "\" | ID Consegna: " + pkg
                    + " | Tipo: NORMAL | Difficoltà: NORMAL | Destinazione: world (120, 64, 0)"
                    + " | Consegna questo pacco all'NPC corretto per completare la missione.\n");
            Player steve = s.server.getPlayerExact("Steve");
            // The package item in slot 0 carries the mission id, and PackageManager reads it back
            // from the item.
            assertEquals(m.getMissionId(), s.plugin.getPackageManager().getMissionId(steve.getInventory().getItem(0)));
            assertSame(m, api(s).getActiveDelivery(id("Steve")));
            assertEquals(MissionStatus.ACTIVE, m.getStatus());
            // Steve is refused because he already has a mission, and Alex is refused URGENT once
            // that permission is set false. Alex accepts by full UUID, which the command also
            // takes, then cancels; the next accept hits the cooldown.
            out = s.run(accept("Steve", other), "perm Alex deliverysystem.mission.urgent false",
                    accept("Alex", urgent), "as Alex /delivery accept " + other.getMissionId(),
                    "as Alex /delivery cancel", accept("Alex", next));
            has(out, "[Steve] Hai già una missione attiva. Completala o annullala prima.",
                    "[Alex] Non hai il permesso per farlo.\n", "[Alex] Missione NORMAL accettata!");
            // The regex accepts 59 or 60 because a second may pass between the cancel and the next
            // accept.
            assertTrue(out.matches("(?s).*\\[Alex] Devi attendere ancora (59|60) secondi prima di accettare"
                    + " un'altra missione\\.\n"), out);
            // a full inventory: the package falls at the courier's feet
            Player bob = s.server.join("Bob", false);
            // Every slot holds a full stack of bread, so the package has no room and must drop.
            for (int i = 0; i < bob.getInventory().getSize(); i++) {
                bob.getInventory().setItem(i, new ItemStack(Material.BREAD, 64));
            }
            has(s.run(accept("Bob", next)), "[world] dropped BUNDLE x1 \"Pacco di Consegna #"
                    + next.getPackageId().toString().substring(0, 8));
        }
    }

    @Test
    void cancelMission() throws Exception {
        try (TestServer s = start()) {
            DeliveryMission m = mission(s, MissionType.NORMAL, DeliveryDifficulty.NORMAL);
            // The second cancel has no mission to cancel and prints its own message.
            String out = s.run(accept("Alex", m), "as Alex /delivery cancel", "inv Alex", "as Alex /delivery cancel");
            has(out, "[Alex] Missione annullata. Il pacco è stato rimosso.\n"
                    + "[Alex] inventory:\n  (empty)\n[Alex] Non hai nessuna missione attiva.\n");
            PlayerCourierData d = data(s, "Alex");
            assertNull(api(s).getActiveDelivery(id("Alex")));
            assertEquals(1, d.getCancelledDeliveries());
            // At least 58 seconds are left, allowing for the time that passed since the cancel;
            // acceptMission shows a 59–60 second wait at once.
            assertTrue(d.isOnCooldown() && d.getCooldownRemainingSeconds() >= 58, "cooldown applied");
            assertEquals(MissionStatus.CANCELLED, d.getRecentHistory().get(0).getFinalStatus());
            // The wait lets the cancelled mission's history row reach storage before getHistory
            // reads it through its future.
            s.run("wait 0.3");
            assertEquals(1, s.plugin.getMissionManager().getHistory(id("Alex"), 45, 0).join().size());
        }
    }

    @Test
    void activeMissionInfo() throws Exception {
        try (TestServer s = start()) {
            DeliveryMission m = mission(s, MissionType.NORMAL, DeliveryDifficulty.NORMAL);
            // With no active mission, slot 22 holds nothing to act on, and the click is only
            // cancelled.
            String out = s.run("as Steve /delivery info", "click Steve 22");
            has(out, "[Steve] opens \"Missione Attiva\"\n  13: BARRIER x1 \"Nessuna missione attiva\""
                    + " | Vai su /delivery per accettarne una.\n[Steve] click 22 cancelled\n");
            out = s.run(accept("Steve", m), "as Steve /delivery info", "click Steve 22");
            // The regex allows 10:00 or 9:59 because a second may pass after accepting.
            assertTrue(out.matches("(?s).*\\[Steve] opens \"Missione Attiva\"\n  13: BUNDLE x1 \"NORMAL - NORMAL\""
                    + " \\| Consegna a: Casa \\| Destinazione: world \\(120, 64, 0\\) \\| Tempo rimanente: (10:00|9:59)"
                    + " \\| Distanza percorso: 120 blocchi \\| Ricompensa base: 150.00\n"
                    + "  22: RED_DYE x1 \"Annulla Missione\" \\|.*"), out);
            // Clicking the red dye in slot 22 cancels the mission and closes the menu.
            has(out, "[Steve] Missione annullata.\n[Steve] closes \"Missione Attiva\"\n"
                    + "[Steve] click 22 cancelled\n");
            assertNull(api(s).getActiveDelivery(id("Steve")));
            assertEquals(1, data(s, "Steve").getCancelledDeliveries());
        }
    }

    @Test
    void history() throws Exception {
        try (TestServer s = start()) {
            String out = s.run("as Steve /delivery history", "wait 0.3");
            has(out, "[Steve] opens \"Cronologia Consegne - 1\"\n"
                    + "  22: BARRIER x1 \"Nessuna consegna in cronologia\"\n  49: BARRIER x1 \"Chiudi\"\n");
            DeliveryMission easy = mission(s, MissionType.NORMAL, DeliveryDifficulty.EASY);
            DeliveryMission urgent = mission(s, MissionType.URGENT, DeliveryDifficulty.NORMAL);
            // History gets one cancelled EASY mission, then an URGENT one delivered at once by
            // interacting with Casa; the short waits let each result be stored.
            s.run(accept("Steve", easy), "as Steve /delivery cancel", "wait 0.1", accept("Steve", urgent),
                    "interact Steve Casa", "wait 0.1");
            out = s.run("as Steve /delivery history", "wait 0.3", "as Steve /delivery history 2", "wait 0.3");
            // Newest first. 187.50 and 56 exp match the immediate NORMAL delivery in storage:
            // 150.00 × 1.25, and 45 × 1.25 = 56.25 shown as 56.
            assertTrue(out.matches("(?s).*\\[Steve] opens \"Cronologia Consegne - 1\"\n"
                    + "  0: LIME_DYE x1 \"URGENT - Completata\" \\| Difficoltà: NORMAL \\| Guadagno: 187.50 \\+ 56 exp"
                    + " \\| Data: \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d\n"
                    + "  1: YELLOW_DYE x1 \"NORMAL - Annullata\" \\| Difficoltà: EASY \\| Guadagno: 0.00 \\+ 0 exp"
                    + " \\| Data: [^\n]*\n  49: BARRIER x1 \"Chiudi\"\n.*"), out);
            // Page 2 is empty because two entries fit on page 1.
            has(out, "[Steve] opens \"Cronologia Consegne - 2\"\n"
                    + "  22: BARRIER x1 \"Nessuna consegna in cronologia\"\n");
        }
    }

    @Test
    void stats() throws Exception {
        try (TestServer s = start()) {
            DeliveryMission done = mission(s, MissionType.NORMAL, DeliveryDifficulty.NORMAL);
            DeliveryMission dropped = mission(s, MissionType.NORMAL, DeliveryDifficulty.NORMAL);
            s.run(accept("Steve", done));
            // Moving acceptedAt 400 seconds back leaves the delivery without the early bonus, so
            // exactly 150.00 and 45 exp are earned.
            done.setAcceptedAt(System.currentTimeMillis() - 400_000);
            String out = s.run("interact Steve Casa", accept("Steve", dropped), "as Steve /delivery cancel",
                    "as Steve /delivery stats", "as Steve /delivery stats Alex", "as Steve /delivery stats Nobody");
            // Level 1 needs 150 exp here, so 45 earned shows as 45/150. The second screen is
            // Alex's, with all zeros.
            has(out, "[Steve] opens \"Le Tue Statistiche\"\n"
                    + "  11: EXPERIENCE_BOTTLE x1 \"Livello 1 - Corriere\" | Esperienza: 45/150\n"
                    + "  13: EMERALD x1 \"Consegne Completate\" | 1\n"
                    + "  15: GOLD_INGOT x1 \"Totale Guadagnato\" | 150.00\n"
                    + "  20: YELLOW_DYE x1 \"Consegne Annullate\" | 1\n"
                    + "  24: RED_DYE x1 \"Consegne Fallite/Scadute\" | 0\n"
                    + "[Steve] opens \"Le Tue Statistiche\"\n"
                    + "  11: EXPERIENCE_BOTTLE x1 \"Livello 1 - Corriere\" | Esperienza: 0/150\n"
                    + "  13: EMERALD x1 \"Consegne Completate\" | 0\n");
            // Stats for a player who is not online are refused.
            assertTrue(out.endsWith("[Steve] Giocatore non online (necessario per stats in tempo reale).\n"), out);
        }
    }

    @Test
    void leaderboard() throws Exception {
        try (TestServer s = start()) {
            s.run("join Bob", "wait 0.3");
            // Expected ranking by level, then by experience: Alex level 3, Bob level 2 with 50,
            // Steve level 2 with 10.
            data(s, "Alex").setLevel(3);
            data(s, "Bob").setLevel(2);
            data(s, "Bob").setExperience(50);
            data(s, "Steve").setLevel(2);
            data(s, "Steve").setExperience(10);
            // All three quit before the ranking is read, and Steve rejoins to open it.
            String out = s.run("quit Alex", "quit Bob", "quit Steve", "join Steve", "wait 0.3",
                    "as Steve /delivery leaderboard", "wait 0.3");
            has(out, "[Steve] opens \"Classifica Corrieri\"\n"
                    + "  0: GOLD_BLOCK x1 \"#1 Alex\" | Livello: 3 | Consegne completate: 0 | Totale guadagnato: 0.00\n"
                    + "  1: IRON_BLOCK x1 \"#2 Bob\" | Livello: 2 |");
            // The first three places use gold, iron and copper blocks.
            has(out, "\n  2: COPPER_BLOCK x1 \"#3 Steve\" | Livello: 2 |");
        }
    }

    @Test
    void reload() throws Exception {
        try (TestServer s = start()) {
            File file = new File(s.plugin.getDataFolder(), "config.yml");
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            // The config is edited on disk, so changes only apply after a reload.
            yaml.set("messages.general.unknown-command", "&cBoh?");
            yaml.set("levels.base-exp-required", 1000);
            yaml.save(file);
            // Alex lacks permission, so his reload is refused and the old unknown-command text
            // stays until Steve reloads.
            String out = s.run("as Alex /delivery reload", "as Alex /delivery boh", "as Steve /delivery reload",
                    "as Alex /delivery boh", "as Steve /delivery stats");
            has(out, "[Alex] Non hai il permesso per farlo.\n[Alex] Comando sconosciuto. Usa /delivery help.\n"
                    + "[Steve] Configurazione ricaricata.\n[Alex] Boh?\n");
            // With base-exp-required at 1000, the level-1 requirement becomes 1050.
            has(out, "| Esperienza: 0/1050\n");
            yaml.set("messages.general.unknown-command", "&cAncora?");
            yaml.save(file);
            // The console reloads through /deliveryadmin; assertEquals pins the output to exactly
            // these two lines.
            out = s.run("/deliveryadmin reload", "as Alex /delivery boh");
            assertEquals("[console] Configurazione ricaricata.\n[Alex] Ancora?\n", out);
        }
    }

    @Test
    void tabCompletion() throws Exception {
        try (TestServer s = start()) {
            DeliveryMission m = mission(s, MissionType.NORMAL, DeliveryDifficulty.NORMAL);
            String shortId = m.getMissionId().toString().substring(0, 8);
            String out = s.run("tab Steve /delivery ", "tab Steve /delivery h", "tab Steve /delivery accept ",
                    "tab Steve /delivery accept " + shortId.substring(0, 3), "tab Steve /deliveryadmin ",
                    "tab Steve /deliveryadmin create ", "tab Steve /deliveryadmin remove p",
                    "tab Steve /deliveryadmin give ", "tab Steve /deliveryadmin give Alex u",
                    "tab Steve /deliveryadmin give Alex URGENT ");
            // Steve is op, so reload shows. "h" narrows to history and help, a 3-character id
            // prefix completes to the 8-character id, and remove suggests NPC ids starting with p.
            // give lists online players, then matches "u" to URGENT regardless of case, then lists
            // difficulties.
            assertEquals("[Steve] tab: [accept, cancel, info, history, stats, leaderboard, reload, help]\n"
                    + "[Steve] tab: [history, help]\n"
                    + "[Steve] tab: [" + shortId + "]\n"
                    + "[Steve] tab: [" + shortId + "]\n"
                    + "[Steve] tab: [create, remove, give, reload, debug]\n"
                    + "[Steve] tab: [sender, receiver]\n"
                    + "[Steve] tab: [posta]\n"
                    + "[Steve] tab: [Steve, Alex]\n"
                    + "[Steve] tab: [URGENT]\n"
                    + "[Steve] tab: [EASY, NORMAL, HARD, EXTREME]\n", out);
        }
    }

    @Test
    void createNpc() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            String out = s.run("join Steve op", "tp Steve 10 64 5",
                    "as Steve /deliveryadmin create sender ufficio Ufficio Postale",
                    "as Steve /deliveryadmin create receiver casa", "as Steve /deliveryadmin create sender ufficio",
                    "as Steve /deliveryadmin create sender", "entities");
            // The NPC spawns at Steve's position, 10 64 5, with the given name.
            has(out, " VILLAGER at 10.0 64.0 5.0\n[Steve] NPC Ufficio Postale creato come SENDER.\n");
            // Without a name, the id is used as the name. A duplicate id is refused, and a missing
            // id prints usage.
            has(out, "[Steve] NPC casa creato come RECEIVER.\n"
                    + "[Steve] Esiste già un NPC con questo id.\n"
                    + "[Steve] Uso: /deliveryadmin create <sender|receiver> <id> [nome]\n[world] 2 entities\n");
            has(out, " VILLAGER \"Ufficio Postale [Mittente]\"\n", " VILLAGER \"casa [Destinatario]\"\n");
            // The first entity is the first villager spawned, ufficio.
            StandInEntity villager = s.server.getEntities().get(0);
            assertEquals("ufficio", s.plugin.getNpcManager().getByEntity(villager).getId());
            assertEquals(10.0, villager.getLocation().getX());
            // Sorted so the check does not depend on the order storage returns the NPCs.
            assertEquals(List.of("casa", "ufficio"), s.plugin.getStorageManager().getProvider().loadAllNPCs().join()
                    .stream().map(n -> n.getId()).sorted().toList());
        }
    }

    @Test
    void removeNpc() throws Exception {
        try (TestServer s = start()) {
            String out = s.run("as Steve /deliveryadmin remove posta", "as Steve /deliveryadmin remove posta",
                    "as Steve /deliveryadmin remove", "entities");
            // \w{8} matches the entity's short id. Only Casa is left in the world after the
            // removal.
            assertTrue(out.matches("\\[world] removed \\w{8} VILLAGER \"Posta \\[Mittente]\"\n"
                    + "\\[Steve] NPC posta rimosso.\n\\[Steve] NPC non trovato.\n"
                    + "\\[Steve] Uso: /deliveryadmin remove <id>\n\\[world] 1 entities\n.*Casa.*\n"), out);
            assertNull(s.plugin.getNpcManager().getById("posta"));
            assertEquals(List.of("casa"), s.plugin.getStorageManager().getProvider().loadAllNPCs().join()
                    .stream().map(n -> n.getId()).toList());
        }
    }

    @Test
    void giveMission() throws Exception {
        try (TestServer s = new TestServer(dir, "rewards.item-rewards.enabled", false)) {
            String out = s.run("join Steve op", "join Alex", "as Steve /deliveryadmin give Alex NORMAL");
            // Before any NPC exists, give refuses to build a mission.
            assertTrue(out.endsWith("[Steve] Servono almeno un NPC mittente e uno destinatario per creare"
                    + " una missione.\n"), out);
            // The receiver is placed at 0 64 80, so the mission's distance is 80. Lowercase
            // "urgent hard" is accepted.
            out = s.run("as Steve /deliveryadmin create sender posta", "tp Steve 0 64 80",
                    "as Steve /deliveryadmin create receiver casa", "as Steve /deliveryadmin give Alex",
                    "as Steve /deliveryadmin give Nobody NORMAL", "as Steve /deliveryadmin give Alex urgent hard",
                    "inv Alex");
            has(out, "[Steve] Uso: /deliveryadmin give <player> <tipo> [difficoltà]\n"
                    + "[Steve] Giocatore non trovato o non online.\n"
                    + "[Alex] title: Missione Accettata! / Consegna entro 10:00\n"
                    + "[Steve] Missione URGENT assegnata a Alex.\n[Alex] inventory:\n  0: BUNDLE x1 ");
            DeliveryMission m = api(s).getActiveDelivery(id("Alex"));
            assertEquals(List.of(MissionType.URGENT, DeliveryDifficulty.HARD, "posta", "casa", 80.0),
                    List.of(m.getType(), m.getDifficulty(), m.getSenderNpcId(), m.getReceiverNpcId(), m.getDistance()));
        }
    }

    @Test
    void adminDebugAndHelp() throws Exception {
        try (TestServer s = start()) {
            mission(s, MissionType.NORMAL, DeliveryDifficulty.NORMAL);
            String out = s.run("as Alex /deliveryadmin", "as Alex /deliveryadmin debug",
                    "perm Alex deliverysystem.admin", "as Alex /deliveryadmin debug", "as Steve /deliveryadmin",
                    "as Steve /deliveryadmin debug");
            // Granting deliverysystem.admin still leaves Alex refused for debug, while op Steve
            // sees help and debug.
            assertTrue(out.startsWith("[Alex] Non hai il permesso per farlo.\n[Alex] Non hai il permesso per farlo.\n"
                    + "[server] Alex deliverysystem.admin = true\n[Alex] Non hai il permesso per farlo.\n"
                    + "[Steve] === DeliverySystem Admin ===\n"
                    + "[Steve] /deliveryadmin create <sender|receiver> <id> [nome] - Crea un NPC alla tua posizione\n"),
                    out);
            // Each debug call flips the config flag: the first turns it on here, and the next
            // turns it off.
            assertTrue(out.endsWith("[Steve] /deliveryadmin debug - Mostra informazioni diagnostiche\n"
                    + "[Steve] Modalità debug: true\n[Steve] Missioni disponibili: 1\n[Steve] NPC registrati: 2\n"
                    + "[Steve] Storage: SQLITE\n"), out);
            assertTrue(s.plugin.getConfig().getBoolean("debug"));
            assertTrue(s.run("as Steve /deliveryadmin debug").startsWith("[Steve] Modalità debug: false\n"));
        }
    }

    @Test
    void menus() throws Exception {
        try (TestServer s = start()) {
            mission(s, MissionType.NORMAL, DeliveryDifficulty.NORMAL);
            // With a single page there is no arrow in slot 53, so that click only cancels. A drag
            // is cancelled too, and slot 49 closes the menu.
            String out = s.run("as Steve /delivery", "click Steve 53", "drag Steve 3", "click Steve 49");
            assertTrue(out.endsWith("[Steve] click 53 cancelled\n[Steve] drag 3 cancelled\n"
                    + "[Steve] closes \"Consegne Disponibili - 1\"\n[Steve] click 49 cancelled\n"), out);
            for (int i = 0; i < 45; i++) {
                mission(s, MissionType.URGENT, DeliveryDifficulty.EASY);
            }
            // 46 missions give two pages: 53 opens page 2, and 45 on page 2 goes back to page 1.
            out = s.run("as Steve /delivery", "click Steve 53", "click Steve 45");
            has(out, "[Steve] opens \"Consegne Disponibili - 2\"\n  0: ");
            has(out, "  45: ARROW x1 \"Pagina precedente\"\n  49: BARRIER x1 \"Chiudi\"\n"
                    + "[Steve] click 53 cancelled\n[Steve] opens \"Consegne Disponibili - 1\"\n");
            // Relies on slot 0 showing the first mission in getAvailableDeliveries order.
            DeliveryMission first = new ArrayList<>(api(s).getAvailableDeliveries()).get(0);
            out = s.run("click Steve 0");
            assertTrue(out.startsWith("[Steve] title: Missione Accettata!"), out);
            assertTrue(out.endsWith("[Steve] closes \"Consegne Disponibili - 1\"\n"
                    + "[Steve] Hai accettato la missione! Consegna il pacco a world (120, 64, 0).\n"
                    + "[Steve] click 0 cancelled\n"), out);
            assertSame(first, api(s).getActiveDelivery(id("Steve")));
            // History and stats items are display only: clicks and drags are cancelled, and only
            // slot 49 closes.
            out = s.run("as Steve /delivery history", "wait 0.3", "click Steve 0", "click Steve 49");
            assertTrue(out.endsWith("[Steve] click 0 cancelled\n[Steve] closes \"Cronologia Consegne - 1\"\n"
                    + "[Steve] click 49 cancelled\n"), out);
            out = s.run("as Steve /delivery stats", "drag Steve 11", "click Steve 11");
            assertTrue(out.endsWith("[Steve] drag 11 cancelled\n[Steve] click 11 cancelled\n"), out);
        }
    }

    @Test
    void npcDelivery() throws Exception {
        // The item-reward pool is pinned to exactly two emeralds, so the reward is predictable.
        try (TestServer s = start("rewards.item-rewards.enabled", true, "rewards.item-rewards.pool", EMERALDS)) {
            // Altro is a second receiver, at 0 64 50. With no mission, Casa and Posta only reply,
            // and attacking an NPC is cancelled.
            String out = s.run("tp Steve 0 64 50", "as Steve /deliveryadmin create receiver altro Altro",
                    "interact Steve Casa", "interact Steve Posta", "attack Steve Casa");
            has(out, "[Steve] Non hai nessuna missione attiva da consegnare.\n[Steve] interact ",
                    "[Steve] Usa /delivery per scegliere una missione di consegna.\n");
            assertTrue(out.matches("(?s).*\\[Steve] attack \\w{8} VILLAGER \"Casa \\[Destinatario]\" cancelled\n"),
                    out);
            DeliveryMission m = mission(s, MissionType.NORMAL, DeliveryDifficulty.NORMAL);
            Player steve = s.server.getPlayerExact("Steve");
            s.run(accept("Steve", m));
            ItemStack pkg = steve.getInventory().getItem(0);
            // The package is taken out to test the missing-package check, then put back.
            steve.getInventory().setItem(0, null);
            // With a mission active, Posta opens the active-mission menu, Altro is the wrong
            // receiver, and Casa refuses because the package is missing.
            out = s.run("interact Steve Posta", "interact Steve Altro", "interact Steve Casa");
            assertTrue(out.startsWith("[Steve] opens \"Missione Attiva\"\n"), out);
            has(out, "[Steve] Questo non è il destinatario del tuo pacco.\n",
                    "[Steve] Non hai il pacco di questa consegna nell'inventario.\n");
            steve.getInventory().setItem(0, pkg);
            // 400 seconds back rules out the early bonus, as in stats.
            m.setAcceptedAt(System.currentTimeMillis() - 400_000);
            out = s.run("interact Steve Casa", "inv Steve");
            // The order is: money paid through the economy, player exp, chat message, title, then
            // sound.
            assertTrue(out.startsWith("[economy] Steve +150.00 (balance 150.00)\n[Steve] +23 exp\n"
                    + "[Steve] Consegna completata! Hai guadagnato 150.00 e 45 esperienza corriere.\n"
                    + "[Steve] title: Consegna Completata!\n[Steve] sound: ENTITY_PLAYER_LEVELUP\n"), out);
            // The package is consumed and the two emeralds land in slot 0.
            assertTrue(out.endsWith("[Steve] inventory:\n  0: EMERALD x2\n"), out);
            assertEquals(MissionStatus.COMPLETED, data(s, "Steve").getRecentHistory().get(0).getFinalStatus());
            // EXTREME delivered at once pays 375.00 and 106 exp with the bonus title. 45 + 106 =
            // 151 reaches the 150 needed, so Steve levels up to 2.
            out = s.run(accept("Steve", mission(s, MissionType.NORMAL, DeliveryDifficulty.EXTREME)),
                    "interact Steve Casa");
            has(out, "[economy] Steve +375.00 (balance 525.00)\n[Steve] +56 exp\n"
                    + "[Steve] Consegna completata! Hai guadagnato 375.00 e 106 esperienza corriere.\n"
                    + "[Steve] LIVELLO SU! Hai raggiunto il livello 2!\n"
                    + "[Steve] title: Consegna Completata! / Bonus di anticipo applicato\n");
            // one empty slot for 100 emeralds: what does not fit falls at the courier's feet
            s.plugin.getConfig().set("rewards.item-rewards.pool",
                    List.of(Map.of("material", "EMERALD", "chance", 1.0, "min-amount", 100, "max-amount", 100)));
            // Only slot 0 is free. The package takes it on accept and frees it on delivery, so 64
            // of the 100 emeralds fit and 36 drop.
            for (int i = 0; i < steve.getInventory().getSize(); i++) {
                steve.getInventory().setItem(i, i == 0 ? null : new ItemStack(Material.BREAD, 64));
            }
            out = s.run(accept("Steve", mission(s, MissionType.NORMAL, DeliveryDifficulty.EASY)), "interact Steve Casa");
            has(out, "[world] dropped EMERALD x36");
        }
    }

    @Test
    void missionPool() throws Exception {
        // Only NIGHT is left enabled among the mission types, and the pool refills every second up
        // to 3.
        try (TestServer s = start("missions.max-available-missions", 3, "missions.generation-interval-seconds", 1,
                "missions.types.NORMAL.enabled", false, "missions.types.URGENT.enabled", false,
                "missions.types.FRAGILE.enabled", false, "missions.types.VALUABLE.enabled", false,
                "missions.types.SECRET.enabled", false)) {
            s.server.ticks(100);
            // By day the night-only type is not generated.
            assertTrue(api(s).getAvailableDeliveries().isEmpty(), "night-only type by day");
            s.run("time 14000");
            s.server.ticks(20);
            List<DeliveryMission> pool = new ArrayList<>(api(s).getAvailableDeliveries());
            assertEquals(3, pool.size());
            for (DeliveryMission m : pool) {
                assertEquals(MissionType.NIGHT, m.getType());
                // Each distance must lie between 50 and the smaller of 400 and the difficulty's
                // max-distance; 1e-6 absorbs rounding.
                double cap = Math.min(400, s.plugin.getConfig().getDouble(
                        "missions.difficulty." + m.getDifficulty() + ".max-distance"));
                double d = m.getOrigin().distance(m.getDestination());
                assertTrue(d >= 50 - 1e-6 && d <= cap + 1e-6, m.getDifficulty() + " " + d);
                // posta is the only sender NPC, so every generated mission starts there.
                assertEquals("posta", m.getSenderNpcId());
            }
            // Accepting removes the mission from the pool, and within 20 ticks generation brings
            // it back to 3.
            s.run(accept("Steve", pool.get(0)));
            assertEquals(2, api(s).getAvailableDeliveries().size());
            s.server.ticks(20);
            assertEquals(3, api(s).getAvailableDeliveries().size());
        }
    }

    @Test
    void activeMissionTimer() throws Exception {
        try (TestServer s = start()) {
            DeliveryMission m = mission(s, MissionType.NORMAL, DeliveryDifficulty.NORMAL);
            s.run(accept("Steve", m));
            // 449.1 seconds out of 600 leaves 150.9, shown as 2:30; 150 out of 600 is the 25% boss
            // bar.
            m.setAcceptedAt(System.currentTimeMillis() - 449_100);
            s.server.ticks(20);
            String out = s.run();
            has(out, "[Steve] action bar: Consegna: 2:30 | Distanza: 120 blocchi\n",
                    "[Steve] boss bar: Tempo rimanente: 2:30 25%\n");
            // 601 seconds is past the 600-second limit, so the next check expires the mission and
            // removes the package.
            m.setAcceptedAt(System.currentTimeMillis() - 601_000);
            s.server.ticks(20);
            out = s.run("inv Steve");
            has(out, "[Steve] boss bar removed\n[Steve] sound: ENTITY_VILLAGER_NO\n"
                    + "[Steve] Il tempo per la missione è scaduto! Il pacco è andato perduto.\n"
                    + "[Steve] inventory:\n  (empty)\n");
            PlayerCourierData d = data(s, "Steve");
            assertNull(api(s).getActiveDelivery(id("Steve")));
            assertEquals(1, d.getFailedDeliveries());
            assertTrue(d.isOnCooldown());
            assertEquals(MissionStatus.EXPIRED, d.getRecentHistory().get(0).getFinalStatus());
        }
    }

    @Test
    void deathWithActiveMission() throws Exception {
        try (TestServer s = start()) {
            // The bread in slot 5 drops on death. The package does not, since with default
            // settings it is lost with the mission.
            s.server.getPlayerExact("Steve").getInventory().setItem(5, new ItemStack(Material.BREAD, 3));
            DeliveryMission m = mission(s, MissionType.NORMAL, DeliveryDifficulty.NORMAL);
            String out = s.run(accept("Steve", m), "die Steve");
            has(out, "[Steve] Sei morto: la missione di consegna attiva è fallita e il pacco è andato"
                    + " perduto.\n[Steve] dies, 1 drops left\n[world] dropped BREAD x3 at 0.0 64.0 0.0\n");
            assertFalse(out.contains("dropped BUNDLE"), out);
            assertNull(api(s).getActiveDelivery(id("Steve")));
            assertEquals(1, data(s, "Steve").getFailedDeliveries());
            assertEquals(MissionStatus.FAILED, data(s, "Steve").getRecentHistory().get(0).getFinalStatus());
        }
    }

    @Test
    void joinAndQuit() throws Exception {
        UUID missionId;
        try (TestServer s = start()) {
            DeliveryMission m = mission(s, MissionType.NORMAL, DeliveryDifficulty.NORMAL);
            missionId = m.getMissionId();
            // Steve cancels one mission, which counts 1, and accepts m straight after.
            s.run(accept("Steve", mission(s, MissionType.NORMAL, DeliveryDifficulty.EASY)), "as Steve /delivery cancel",
                    accept("Steve", m));
            // 20 ticks let the boss bar appear before the quit removes it.
            s.server.ticks(20);
            String out = s.run("quit Steve", "wait 0.3");
            has(out, "[Steve] boss bar: ", "[Steve] boss bar removed\n[server] Steve left the game\n");
            PlayerCourierData saved = api(s).fetchCourierData(id("Steve")).join();
            // Data saved on quit holds the cancel count and the still-active mission id.
            assertEquals(List.of(1, missionId), List.of(saved.getCancelledDeliveries(), saved.getActiveMissionId()));
        }
        try (TestServer s = new TestServer(dir)) {
            s.run("join Steve op", "wait 0.3");
            assertEquals(1, data(s, "Steve").getCancelledDeliveries());
            // On rejoin after a restart, the active mission is restored and can still be delivered
            // to Casa.
            assertEquals(missionId, api(s).getActiveDelivery(id("Steve")).getMissionId());
            assertTrue(s.run("interact Steve Casa").contains("[Steve] Consegna completata!"));
        }
    }

    @Test
    void storage() throws Exception {
        UUID available;
        try (TestServer s = start("rewards.item-rewards.enabled", true, "rewards.item-rewards.pool", EMERALDS)) {
            available = mission(s, MissionType.VALUABLE, DeliveryDifficulty.HARD).getMissionId();
            s.run(accept("Alex", mission(s, MissionType.NORMAL, DeliveryDifficulty.NORMAL)), "interact Alex Casa");
            // SQLite storage writes database.db in the data folder.
            assertTrue(new File(s.plugin.getDataFolder(), "database.db").isFile());
        }
        try (TestServer s = new TestServer(dir)) {
            assertEquals(2, s.plugin.getNpcManager().getAll().size());
            DeliveryMission m = api(s).getDelivery(available);
            assertEquals(List.of(MissionType.VALUABLE, DeliveryDifficulty.HARD),
                    List.of(m.getType(), m.getDifficulty()));
            // The stored available mission keeps its item reward: the pinned two emeralds.
            ItemStack item = m.getBaseReward().getItems().get(0);
            assertEquals(List.of(Material.EMERALD, 2), List.of(item.getType(), item.getAmount()));
            s.run("join Alex", "wait 0.3");
            PlayerCourierData d = data(s, "Alex");
            // An immediate NORMAL/NORMAL delivery earns 150.0 × 1.25 = 187.5 with the early bonus.
            assertEquals(List.of(1, 150.0 * 1.25), List.of(d.getCompletedDeliveries(), d.getTotalMoneyEarned()));
            String out = s.run("as Alex /delivery history", "wait 0.3");
            has(out, "  0: LIME_DYE x1 \"NORMAL - Completata\" | Difficoltà: NORMAL"
                    + " | Guadagno: 187.50 + 56 exp");
        }
    }

    @Test
    void publicApi() throws Exception {
        try (TestServer s = start()) {
            DeliverySystemAPI api = api(s);
            Player steve = s.server.getPlayerExact("Steve");
            // An unknown receiver id gives null instead of a mission.
            assertNull(api.createDelivery("posta", "nessuno", MissionType.NORMAL, DeliveryDifficulty.EASY));
            DeliveryMission m = api.createDelivery("posta", "casa", MissionType.NORMAL, DeliveryDifficulty.EASY);
            DeliveryMission random = api.generateRandomDelivery();
            // The pool limit is 0, so only these two missions exist.
            assertEquals(2, api.getAvailableDeliveries().size());
            assertSame(m, api.getDelivery(m.getMissionId()));
            assertEquals(AcceptResult.SUCCESS, api.assignDelivery(steve, m.getMissionId()));
            assertSame(m, api.getActiveDelivery(steve.getUniqueId()));
            assertSame(m, api.getDelivery(m.getMissionId()));
            assertEquals(CompleteResult.SUCCESS, api.forceCompleteActiveDelivery(steve));
            assertEquals(125.0, s.server.getEconomy().getBalance(steve));
            // After the forced completion there is no active mission left to cancel.
            assertFalse(api.cancelActiveDelivery(steve));
            assertEquals(AcceptResult.SUCCESS, api.assignDelivery(steve, random.getMissionId()));
            assertTrue(api.cancelActiveDelivery(steve));
            PlayerCourierData d = api.getCourierData(steve.getUniqueId());
            assertEquals(List.of(1, 1), List.of(d.getCompletedDeliveries(), d.getCancelledDeliveries()));
            PlayerCourierData stored = api.fetchCourierData(steve.getUniqueId()).join();
            assertEquals(List.of(1, 1), List.of(stored.getCompletedDeliveries(), stored.getCancelledDeliveries()));
            // Steve has a completed delivery, so he is first in the ranking.
            List<PlayerCourierData> ranking = api.getLeaderboard().join();
            assertEquals(steve.getUniqueId(), ranking.get(0).getPlayerId());
        }
    }
}

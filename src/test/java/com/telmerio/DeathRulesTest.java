/*
 * Runs one death for each row of settings and checks the result. The three death options are
 * written to config, Steve accepts a fresh posta→casa mission of the given type, and he carries
 * three bread as a control drop. After "die Steve", the test checks whether the mission is still
 * active, the failed-delivery count, the failure message, how many drops are left, and whether the
 * package bundle is among them.
 */
package com.telmerio;

import static com.telmerio.manager.MissionManager.AcceptResult.SUCCESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerio.api.DeliverySystemAPI;
import com.telmerio.model.DeliveryDifficulty;
import com.telmerio.model.DeliveryMission;
import com.telmerio.model.MissionType;

import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Death with an active mission: which missions fail and whether the package stays in the drops. */
class DeathRulesTest {

    /**
     * A new empty folder for each row, so rows do not share stored data.
     */
    @TempDir
    Path dir;

    /**
     * Row 3 compared with row 4: with fail-on-death off and fragile-fails-on-any-death on, a
     * NORMAL mission survives and its package drops, while a FRAGILE one fails and loses the
     * package. The last row shows that keep-inventory-package-on-death keeps the bundle in the
     * drops even when the mission fails.
     */
    @ParameterizedTest(name = "fail-on-death {0}, fragile {1}, keep package {2}, {3}")
    @CsvSource({
        // fail-on-death, fragile-fails-on-any-death, keep-inventory-package-on-death, type, fails, package dropped
        "true,  true,  false, NORMAL,  true,  false",
        "true,  false, false, URGENT,  true,  false",
        "false, true,  false, NORMAL,  false, true",
        "false, true,  false, FRAGILE, true,  false",
        "false, false, false, FRAGILE, false, true",
        "true,  true,  true,  NORMAL,  true,  true"})
    void deathFailsMissionAndDropsPackagePerConfig(boolean failOnDeath, boolean fragile, boolean keep,
            MissionType type, boolean fails, boolean dropped) throws Exception {
        // Settings are passed as key, value pairs after the folder.
        try (TestServer s = TestServer.withNpcs(dir, "missions.fail-on-death", failOnDeath,
                "missions.fragile-fails-on-any-death", fragile, "missions.keep-inventory-package-on-death", keep)) {
            DeliverySystemAPI api = s.plugin.getAPI();
            Player steve = s.server.getPlayerExact("Steve");
            DeliveryMission m = api.createDelivery("posta", "casa", type, DeliveryDifficulty.EASY);
            // Assigned through the API instead of the accept command, so no menu or chat step is
            // involved.
            assertEquals(SUCCESS, api.assignDelivery(steve, m.getMissionId()));
            // The bread is a control drop: it must always fall, so the drop count is 2 with the
            // package and 1 without.
            steve.getInventory().addItem(new ItemStack(Material.BREAD, 3));
            String out = s.run("die Steve");
            // The console text is passed as the failure message, so a failing row shows what the
            // server printed.
            assertEquals(fails ? null : m, api.getActiveDelivery(steve.getUniqueId()), out);
            assertEquals(fails ? 1 : 0, api.getCourierData(steve.getUniqueId()).getFailedDeliveries());
            assertEquals(fails, out.contains("[Steve] Sei morto: la missione di consegna attiva è fallita e il pacco"
                    + " è andato perduto.\n"), out);
            // The count is read from the server's own death line.
            assertTrue(out.contains("[Steve] dies, " + (dropped ? 2 : 1) + " drops left\n"), out);
            assertEquals(dropped, out.contains("[world] dropped BUNDLE x1 "), out);
            assertTrue(out.contains("[world] dropped BREAD x3 "), out);
        }
    }
}

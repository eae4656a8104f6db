package com.telmerio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each job in JOBS.md, through the console of the stand-in server. */
class JobsTest {

    @TempDir
    Path dir;

    @Test
    void deliveryHelp() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            String out = s.run("join Steve op", "as Steve /delivery help", "join Alex",
                    "as Alex /delivery help", "as Alex /delivery boh", "/delivery cancel", "stop");
            assertTrue(out.startsWith("[DeliverySystem] Enabling DeliverySystem v1.0.0\n"
                    + "[DeliverySystem] DeliverySystem abilitato con successo. Storage: SQLITE\n"), out);
            assertTrue(out.contains("[Steve] === DeliverySystem ===\n"
                    + "[Steve] /delivery - Apri il menu delle missioni disponibili\n"), out);
            assertTrue(out.contains("[Steve] /delivery reload - Ricarica la configurazione"), out);
            assertTrue(out.contains("[Alex] /delivery leaderboard - Classifica dei migliori corrieri"), out);
            assertFalse(out.contains("[Alex] /delivery reload"), out);
            assertTrue(out.contains("[Alex] Comando sconosciuto. Usa /delivery help."), out);
            assertTrue(out.contains("[console] Questo comando può essere usato solo da un giocatore."), out);
            assertTrue(out.contains("[DeliverySystem] DeliverySystem disabilitato correttamente.\n"), out);
        }
    }
}

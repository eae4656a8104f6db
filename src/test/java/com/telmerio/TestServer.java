package com.telmerio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandInServer;

/**
 * The stand-in server with the plug-in from target/classes, joined as the README's start joins
 * them; console lines in, printed lines out.
 */
final class TestServer implements AutoCloseable {

    final StandInServer server;
    final DeliverySystemPlugin plugin;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private int seen;

    /** settings: pairs of config path and value, written to config.yml before the plug-in starts. */
    TestServer(Path folder, Object... settings) throws IOException {
        // Without settings an existing config.yml is left as it is, so a second server on the same
        // folder keeps the first one's settings.
        if (settings.length > 0) {
            File config = folder.resolve("plugins/DeliverySystem/config.yml").toFile();
            // The plug-in's default file is copied only once, so the pairs overlay the defaults
            // instead of forming the whole file.
            if (!config.exists()) {
                Files.createDirectories(config.getParentFile().toPath());
                Files.copy(Path.of("target/classes/config.yml"), config.toPath());
            }
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config);
            // Settings come in path and value pairs; an odd count throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < settings.length; i += 2) {
                yaml.set((String) settings[i], settings[i + 1]);
            }
            yaml.save(config);
        }
        server = new StandInServer(folder.toFile(), new PrintStream(printed, true, StandardCharsets.UTF_8));
        plugin = (DeliverySystemPlugin) server.loadPlugin(new File("target/classes"));
        // As the console does, the first ticks run (NPCs and missions load) before any line.
        server.waitSeconds(0.5);
    }

    /** Steve (op) online, a sender NPC "posta" at 0 64 0 and a receiver NPC "casa" at 120 64 0. */
    static TestServer withNpcs(Path folder, Object... settings) throws IOException {
        TestServer s = new TestServer(folder, settings);
        s.run("join Steve op", "as Steve /deliveryadmin create sender posta Posta", "tp Steve 120 64 0",
                "as Steve /deliveryadmin create receiver casa Casa", "wait 0.3");
        return s;
    }

    /** Runs console lines and returns what was printed since the last call. */
    String run(String... lines) {
        for (String line : lines) {
            server.execute(line);
        }
        String all = printed.toString(StandardCharsets.UTF_8);
        // seen is a character offset into everything printed; the buffer is never cleared.
        String fresh = all.substring(seen);
        seen = all.length();
        return fresh;
    }

    @Override
    public void close() {
        server.stop();
    }
}

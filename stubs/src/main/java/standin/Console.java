// Stand-in Minecraft server's console: java -jar paper-standin.jar <plug-in jar> <server folder>.
// Reads lines from standard input on a reader thread; the main (server) thread ticks 20 times a second
// and runs each line as it arrives. End of input stops the server like "stop".
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Console {
    private static final String END = new String("<end of input>");

    private Console() {
    }

    public static void main(String[] args) throws InterruptedException {
        if (args.length < 2) {
            System.err.println("usage: java -jar paper-standin.jar <plug-in jar or classes folder> <server folder>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File(args[1]), System.out);
        try {
            server.loadPlugin(new File(args[0]));
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            server.stop();
            System.exit(1);
        }

        // Like a real server, the world ticks for a second after start-up before anyone can type.
        server.waitSeconds(1);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            lines.add(END);
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();

        long next = System.nanoTime();
        String arrived = null;
        while (!server.isStopped()) {
            for (String line = arrived; line != null || (line = lines.poll()) != null; line = null) {
                if (line == END) {
                    server.stop();
                    break;
                }
                server.execute(line);
                if (server.isStopped()) {
                    break;
                }
            }
            arrived = null;
            if (server.isStopped()) {
                break;
            }
            server.tick();
            next += 50_000_000L;
            long now = System.nanoTime();
            if (next < now - 1_000_000_000L) {
                next = now;
            }
            arrived = lines.poll(Math.max(0, next - now), TimeUnit.NANOSECONDS);
        }
        System.out.flush();
        System.exit(0);
    }
}

// Stand-in server: the tick scheduler (tick() runs what is due) and a cached thread pool for async tasks.
package standin;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger threads = new AtomicInteger();
    private final ConcurrentLinkedQueue<Task> incoming = new ConcurrentLinkedQueue<>();
    private final PriorityQueue<Task> pending =
            new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-async-" + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, Math.max(0, delay), period == 0 ? 1 : Math.max(-1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = new Task(plugin, task, 0, -1);
        async.execute(() -> {
            if (!t.cancelled) {
                t.run("asynchronous ");
            }
        });
        return t;
    }

    /** One server tick: every task whose time has come runs, in order. */
    public synchronized void tick() {
        currentTick++;
        for (Task t; (t = incoming.poll()) != null; ) {
            pending.add(t);
        }
        while (!pending.isEmpty() && pending.peek().nextRun <= currentTick) {
            Task t = pending.poll();
            if (t.cancelled) {
                continue;
            }
            t.run("");
            if (t.period > 0 && !t.cancelled) {
                t.nextRun = currentTick + t.period;
                pending.add(t);
            }
        }
    }

    synchronized void cancelTasks(Plugin plugin) {
        for (Task t; (t = incoming.poll()) != null; ) {
            pending.add(t);
        }
        // Only tasks waiting for a tick are cancelled, so tasks already handed to the async pool
        // still run. Bukkit's cancelTasks also cancels the plug-in's asynchronous tasks.
        pending.stream().filter(t -> t.plugin == plugin).forEach(Task::cancel);
    }

    void shutdown() {
        async.shutdown();
        try {
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private Task schedule(Plugin plugin, Runnable task, long delay, long period) {
        Task t = new Task(plugin, task, delay, period);
        incoming.add(t);
        return t;
    }

    private final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Runnable runnable, long delay, long period) {
            // Neither sync nor async scheduling checks that the plug-in is enabled. Bukkit throws
            // IllegalPluginAccessException for a disabled plug-in.
            if (plugin == null || runnable == null) {
                throw new IllegalArgumentException("Plugin and task cannot be null");
            }
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.nextRun = currentTick + delay;
        }

        private void run(String kind) {
            try {
                runnable.run();
            } catch (Throwable ex) {
                server.report("Plugin " + plugin.getName() + " generated an exception while executing "
                        + kind + "task " + id, ex);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}

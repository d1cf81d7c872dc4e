// Stand-in for the Minecraft server (part of the stand-in server for running HyperBlocks here):
// the scheduler. Ticks come from the console (tick [n]) or from commands that take time.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Tasks on later ticks of the main thread, and tasks on other threads. */
public final class Scheduler implements BukkitScheduler {
    private final StandInServer server;
    private final boolean pace;
    private final List<Task> tasks = new ArrayList<>();
    private final ConcurrentLinkedQueue<Runnable> fromOtherThreads = new ConcurrentLinkedQueue<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "async task");
        t.setDaemon(true);
        return t;
    });
    private final AtomicInteger running = new AtomicInteger();
    private long tick;
    private long lastTick = System.nanoTime();
    private int nextId = 1;

    /** What is handed back for work this scheduler does not keep a task of. */
    private static final BukkitTask UNTRACKED = new BukkitTask() {
        public int getTaskId() { return -1; }

        public void cancel() {}
    };

    Scheduler(StandInServer server, boolean pace) {
        this.server = server;
        this.pace = pace;
    }

    private final class Task implements BukkitTask {
        final int id = nextId++;
        final Plugin plugin;
        final Runnable work;
        final long period;
        long due;
        boolean cancelled;

        Task(Plugin plugin, Runnable work, long due, long period) {
            this.plugin = plugin;
            this.work = work;
            this.due = due;
            this.period = period;
        }

        @Override public int getTaskId() { return id; }

        @Override public void cancel() { cancelled = true; }
    }

    public long currentTick() { return tick; }

    private BukkitTask add(Plugin plugin, Runnable work, long delay, long period) {
        // A real scheduler throws IllegalPluginAccessException here; this one throws
        // IllegalStateException with the same message.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        if (!server.isPrimaryThread()) {
            FutureTask<Void> later = new FutureTask<>(() -> add(plugin, work, delay, period), null);
            fromOtherThreads.add(later);
            // A call from another thread gets back a task with id -1 whose cancel does nothing,
            // whereas a real scheduler accepts calls from any thread and returns a task that can
            // be cancelled.
            return UNTRACKED;
        }
        Task t = new Task(plugin, work, tick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 1, -1); }

    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period));
    }

    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        running.incrementAndGet();
        async.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                server.print("[WARN] [" + plugin.getName() + "] An async task failed: " + StandInServer.trace(t));
            } finally {
                running.decrementAndGet();
            }
        });
        // Async work likewise gets no task id of its own and cannot be cancelled, unlike a real
        // scheduler's async tasks.
        return UNTRACKED;
    }

    @Override public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> f = new FutureTask<>(task);
        fromOtherThreads.add(f);
        return f;
    }

    /** One tick: waits for the work of other threads to settle, then runs what is due in order. */
    void tick() {
        if (pace) {
            long wait = 50_000_000L - (System.nanoTime() - lastTick);
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        lastTick = System.nanoTime();
        tick++;
        // The main thread waits up to five seconds for async tasks and queued calls to finish
        // before due tasks run, which a real server never does.
        long give = System.currentTimeMillis() + 5000;
        do {
            for (Runnable r; (r = fromOtherThreads.poll()) != null; ) r.run();
            if (running.get() == 0 && fromOtherThreads.isEmpty()) break;
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        } while (System.currentTimeMillis() < give);
        List<Task> due = new ArrayList<>();
        for (Task t : tasks) if (!t.cancelled && t.due <= tick) due.add(t);
        for (Task t : due) {
            if (t.cancelled || !t.plugin.isEnabled()) continue;
            try {
                t.work.run();
            } catch (Throwable e) {
                server.print("[WARN] [" + t.plugin.getName() + "] Task #" + t.id + " failed: " + StandInServer.trace(e));
            }
            if (t.period > 0) t.due = tick + t.period; else t.cancelled = true;
        }
        tasks.removeIf(t -> t.cancelled);
    }

    void cancel(Plugin plugin) {
        tasks.forEach(t -> {
            if (t.plugin == plugin) t.cancelled = true;
        });
        tasks.removeIf(t -> t.cancelled);
    }

    void shutdown() { async.shutdownNow(); }
}

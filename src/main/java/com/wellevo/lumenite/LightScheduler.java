package com.wellevo.lumenite;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;

import net.minecraft.world.level.ChunkPos;

/**
 * Runs one level's light tasks on a shared thread pool. Each task covers the 3x3 chunk window
 * around its chunk, and no two tasks of this scheduler with overlapping windows run at once.
 */
public final class LightScheduler {

    /** Half the cores, between 1 and 6. */
    public static final int DEFAULT_THREADS =
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() / 2, 6));
    /** A quarter of the cores, between 1 and 2. */
    public static final int DEFAULT_CLIENT_THREADS =
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() / 4, 2));

    /**
     * The system properties override the defaults, and Pool raises values below 1 to 1. No thread
     * starts until a scheduler registers.
     */
    public static final Pool SERVER = new Pool("Lumenite light",
            Integer.getInteger("lumenite.threads", DEFAULT_THREADS));
    public static final Pool CLIENT = new Pool("Lumenite client light",
            Integer.getInteger("lumenite.clientThreads", DEFAULT_CLIENT_THREADS));

    private final Pool pool;

    private record Task(LightScheduler owner, long chunk, Runnable body) {}

    /**
     * pending, busy and closed are only touched while holding the pool's monitor.
     */
    private final ArrayDeque<Task> pending = new ArrayDeque<>();
    /** Chunks covered by the 3x3 windows of running tasks. */
    private final LongOpenHashSet busy = new LongOpenHashSet();
    private boolean closed;

    public LightScheduler(Pool pool) {
        this.pool = pool;
        pool.register(this);
    }

    /** Queues a task over {@code chunk}'s 3x3 window; dropped once closed. */
    void submit(int chunkX, int chunkZ, Runnable body) {
        synchronized (pool) {
            if (closed) return;
            pending.add(new Task(this, ChunkPos.m_45589_(chunkX, chunkZ), body));
            pool.notifyAll();
        }
    }

    /** Stops admission and drops queued work; running tasks finish. */
    void close() {
        synchronized (pool) {
            closed = true;
            pending.clear();
            pool.unregister(this);
            pool.notifyAll();
        }
    }

    /**
     * Takes the first queued task whose window is free, so a blocked task can be overtaken. Tasks
     * for the same chunk share a window and keep their order.
     */
    private Task claim() {
        for (Iterator<Task> it = pending.iterator(); it.hasNext(); ) {
            Task task = it.next();
            if (windowFree(task.chunk)) {
                it.remove();
                occupy(task.chunk, true);
                return task;
            }
        }
        return null;
    }

    private boolean windowFree(long chunk) {
        int x = ChunkPos.m_45592_(chunk);
        int z = ChunkPos.m_45602_(chunk);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (busy.contains(ChunkPos.m_45589_(x + dx, z + dz))) return false;
            }
        }
        return true;
    }

    /**
     * Running windows never share a chunk, so removing keys cannot clear another running task's
     * entries.
     */
    private void occupy(long chunk, boolean occupied) {
        int x = ChunkPos.m_45592_(chunk);
        int z = ChunkPos.m_45602_(chunk);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                long key = ChunkPos.m_45589_(x + dx, z + dz);
                if (occupied) busy.add(key);
                else busy.remove(key);
            }
        }
    }

    /** A fixed set of threads claiming round-robin from every registered scheduler's queue. */
    public static final class Pool {
        private final String name;
        private final int threads;
        private final ArrayList<LightScheduler> queues = new ArrayList<>();
        private int started;
        private int cursor;

        public Pool(String name, int threads) {
            this.name = name;
            this.threads = Math.max(1, threads);
        }

        private synchronized void register(LightScheduler scheduler) {
            queues.add(scheduler);
            // Threads start on the first registration only, and started stops later ones adding
            // more. Daemon threads do not keep the JVM alive.
            while (started < threads) {
                Thread thread = new Thread(this::work, name + " " + started);
                thread.setDaemon(true);
                thread.start();
                started++;
            }
        }

        /**
         * Not synchronized itself: its only caller, close, holds the pool's monitor.
         */
        private void unregister(LightScheduler scheduler) {
            queues.remove(scheduler);
        }

        private void work() {
            while (true) {
                Task task = take();
                if (task == null) return;
                try {
                    // The body runs without the pool lock. Only claiming and freeing take it.
                    task.body.run();
                } catch (Throwable t) {
                    // Logged so the worker keeps running; the window is freed below.
                    Lumenite.LOGGER.error("Light task failed", t);
                } finally {
                    synchronized (this) {
                        task.owner.occupy(task.chunk, false);
                        notifyAll(); // a blocked window may just have become claimable
                    }
                }
            }
        }

        /** Pulls the next admissible task, rotating across queues so no level starves another. */
        private synchronized Task take() {
            while (true) {
                int count = queues.size();
                for (int i = 0; i < count; i++) {
                    // With no queues the loop is skipped and the thread waits. The cursor moves
                    // past the queue just served.
                    int index = (cursor + i) % count;
                    Task task = queues.get(index).claim();
                    if (task != null) {
                        cursor = (index + 1) % count;
                        return task;
                    }
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // Interruption ends this worker thread.
                    return null;
                }
            }
        }
    }
}

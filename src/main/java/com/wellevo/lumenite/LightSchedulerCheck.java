package com.wellevo.lumenite;

import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Checks that two schedulers sharing one pool never run overlapping windows within a level,
 * do run concurrently across levels, and that closing one level does not stall the other.
 */
final class LightSchedulerCheck {

    static void run() throws InterruptedException {
        LightScheduler.Pool pool = new LightScheduler.Pool("check", 4);
        LightScheduler[] schedulers = {new LightScheduler(pool), new LightScheduler(pool)};

        //Chunk keys of the tasks currently running, per level.
        @SuppressWarnings("unchecked")
        ConcurrentHashMap<Long, Boolean>[] running = new ConcurrentHashMap[]{
                new ConcurrentHashMap<Long, Boolean>(), new ConcurrentHashMap<Long, Boolean>()};
        AtomicInteger overlaps = new AtomicInteger();
        AtomicInteger crossLevel = new AtomicInteger();
        final int tasks = 3000;
        CountDownLatch done = new CountDownLatch(tasks);

        // A fixed seed keeps runs repeatable, and an 8x8 grid makes overlapping windows frequent.
        Random random = new Random(7);
        for (int i = 0; i < tasks; i++) {
            int level = i & 1;
            int x = random.nextInt(8), z = random.nextInt(8);
            // x and z are non-negative, so (int) other recovers z.
            long key = ((long) x << 32) | z;
            schedulers[level].submit(x, z, () -> {
                // Checked before this task records itself, so it is never compared with its own
                // key.
                for (long other : running[level].keySet()) {
                    //Two 3x3 windows overlap when their centres are at most 2 apart on both axes.
                    if (Math.abs((int) (other >> 32) - x) <= 2 && Math.abs((int) other - z) <= 2) overlaps.incrementAndGet();
                }
                if (!running[1 - level].isEmpty()) crossLevel.incrementAndGet();
                running[level].put(key, Boolean.TRUE);
                // Sleeps 0.2 ms so tasks stay running long enough to overlap.
                try { Thread.sleep(0, 200_000); } catch (InterruptedException ignored) { }
                running[level].remove(key);
                done.countDown();
            });
        }
        if (!done.await(60, TimeUnit.SECONDS)) throw new AssertionError("scheduler stalled with " + done.getCount() + " tasks left");

        //Closing level 0 must not disturb level 1 on the same threads.
        schedulers[0].close();
        CountDownLatch after = new CountDownLatch(1);
        // A single task on the still-open level shows the shared threads keep claiming work after
        // level 0 closed.
        schedulers[1].submit(0, 0, after::countDown);
        if (!after.await(10, TimeUnit.SECONDS)) throw new AssertionError("closing one level stalled the shared pool");
        schedulers[1].close();

        if (overlaps.get() != 0) throw new AssertionError(overlaps.get() + " overlapping windows ran concurrently");
        if (crossLevel.get() == 0) throw new AssertionError("two levels never ran at the same time on the shared pool");
        System.out.println("light scheduler check passed");
    }
}

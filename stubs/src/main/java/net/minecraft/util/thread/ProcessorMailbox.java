// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: runs its tasks in order on a thread
// of its own.
package net.minecraft.util.thread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;

/**
 * Runs each told task in order on a daemon thread it starts itself, unlike vanilla, whose create
 * takes an executor and runs the tasks on that.
 */
public class ProcessorMailbox<T> implements ProcessorHandle<T>, AutoCloseable {
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final AtomicInteger unfinished = new AtomicInteger();
    private final Thread thread;
    private volatile boolean closed;

    private ProcessorMailbox(String name) {
        thread = new Thread(this::work, name);
        thread.setDaemon(true);
        thread.start();
    }

    public static ProcessorMailbox<Runnable> create(String name) {
        return new ProcessorMailbox<>(name);
    }

    @Override
    public void m_6937_(T task) {
        if (!closed) {
            unfinished.incrementAndGet();
            queue.add((Runnable) task);
        }
    }

    /** True when every task told so far has finished. */
    public boolean isIdle() {
        return unfinished.get() == 0;
    }

    private void work() {
        while (!closed) {
            Runnable task;
            try {
                task = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                task.run();
            } catch (Throwable t) {
                LoggerFactory.getLogger(ProcessorMailbox.class).error("Task failed on {}", thread.getName(), t);
            } finally {
                unfinished.decrementAndGet();
            }
        }
    }

    @Override
    public void close() {
        closed = true;
        thread.interrupt();
    }
}

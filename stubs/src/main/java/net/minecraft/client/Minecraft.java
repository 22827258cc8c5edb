// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: the client, without rendering; its
// tasks run when the host ticks the client.
package net.minecraft.client;

import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.multiplayer.ClientLevel;

public class Minecraft {
    private static volatile Minecraft instance;

    /** level */
    public volatile ClientLevel f_91073_;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft() {
        instance = this;
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** execute on the client thread */
    public void m_6937_(Runnable task) {
        tasks.add(task);
    }

    public boolean runTasks() {
        boolean ran = false;
        for (Runnable task; (task = tasks.poll()) != null; ran = true) {
            task.run();
        }
        return ran;
    }
}

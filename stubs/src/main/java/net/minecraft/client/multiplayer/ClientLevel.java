// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: the client's copy of the overworld.
package net.minecraft.client.multiplayer;

import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource;
    private final ConcurrentLinkedQueue<Runnable> lightUpdates = new ConcurrentLinkedQueue<>();

    public ClientLevel() {
        chunkSource = new ClientChunkCache(this);
    }

    @Override
    public ClientChunkCache m_7726_() {
        return chunkSource;
    }

    /** queueLightUpdate */
    public void m_194171_(Runnable update) {
        lightUpdates.add(update);
    }

    /** The client tick's light step: the queued updates, then the engine's own. */
    public boolean pollLightUpdates() {
        boolean ran = false;
        for (Runnable update; (update = lightUpdates.poll()) != null; ran = true) {
            update.run();
        }
        m_5518_().m_9323_();
        return ran;
    }
}

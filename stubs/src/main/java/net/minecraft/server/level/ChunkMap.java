// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: only the light tickets.
package net.minecraft.server.level;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final AtomicInteger releasedLightTickets = new AtomicInteger();

    private void releaseLightTicket(ChunkPos pos) {
        releasedLightTickets.incrementAndGet();
    }

    public int releasedLightTickets() {
        return releasedLightTickets.get();
    }
}

// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: the overworld on the server.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;

    public ServerLevel(MinecraftServer server) {
        this.server = server;
        chunkSource = new ServerChunkCache(this);
    }

    /** getServer */
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }
}

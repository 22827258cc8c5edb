// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: the client's chunks and light engine.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;
    private final LevelLightEngine lightEngine;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
        lightEngine = new LevelLightEngine(this, true, level.m_6042_().f_223549_());
    }

    @Override
    public LevelLightEngine m_7827_() {
        return lightEngine;
    }

    @Override
    public BlockGetter m_7653_() {
        return level;
    }
}

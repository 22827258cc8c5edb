// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: a level's loaded chunks.
package net.minecraft.world.level.chunk;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class ChunkSource implements LightChunkGetter {
    protected final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();

    /** getChunkNow */
    public LevelChunk m_7131_(int x, int z) {
        return chunks.get(ChunkPos.m_45589_(x, z));
    }

    @Override
    public LightChunk m_6196_(int x, int z) {
        // Gives only chunks added here, while vanilla's server cache also hands out chunks that
        // are not yet fully generated.
        return m_7131_(x, z);
    }

    /** getLightEngine */
    public abstract LevelLightEngine m_7827_();

    public void add(LevelChunk chunk) {
        chunks.put(chunk.m_7697_().m_45588_(), chunk);
    }

    public void remove(ChunkPos pos) {
        chunks.remove(pos.m_45588_());
    }

    public Collection<LevelChunk> loaded() {
        return chunks.values();
    }
}

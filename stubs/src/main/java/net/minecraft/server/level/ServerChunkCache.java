// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: the server's chunks and light engine,
// and the light sections changed since the client was last told.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.SectionPos;
import net.minecraft.util.thread.ProcessorMailbox;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;
    public final ChunkMap chunkMap = new ChunkMap();
    private final ThreadedLevelLightEngine lightEngine;
    private final Map<String, Object[]> changedLight = new LinkedHashMap<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        lightEngine = new ThreadedLevelLightEngine(this, chunkMap, level.m_6042_().f_223549_(),
                ProcessorMailbox.create("Light engine"), null);
    }

    @Override
    public ThreadedLevelLightEngine m_7827_() {
        return lightEngine;
    }

    @Override
    public BlockGetter m_7653_() {
        return level;
    }

    /** onLightUpdate: remembered until the client is sent the section. */
    @Override
    public void m_6506_(LightLayer layer, SectionPos pos) {
        synchronized (changedLight) {
            changedLight.put(layer + " " + pos, new Object[] {layer, pos});
        }
    }

    public List<Object[]> takeChangedLight() {
        synchronized (changedLight) {
            List<Object[]> changed = new ArrayList<>(changedLight.values());
            changedLight.clear();
            return changed;
        }
    }
}

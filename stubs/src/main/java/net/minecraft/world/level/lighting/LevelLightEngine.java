// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: a level's block and sky engines.
// Vanilla's relighting of a changed block is not modelled: checkBlock does nothing here.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

public class LevelLightEngine {
    private final LightEngine<?, ?> blockEngine;
    private final LightEngine<?, ?> skyEngine;

    public LevelLightEngine(LightChunkGetter chunkGetter, boolean hasBlockLight, boolean hasSkyLight) {
        blockEngine = hasBlockLight ? new BlockLightEngine(chunkGetter) : null;
        skyEngine = hasSkyLight ? new SkyLightEngine(chunkGetter) : null;
    }

    /**
     * Vanilla passes the position to the checkBlock of each engine that is present, which queues
     * it for relighting; this stub drops the call, so it adds no light work.
     */
    public void checkBlock(BlockPos pos) {
    }

    /** hasLightWork */
    public boolean m_75808_() {
        return blockEngine != null && blockEngine.hasLightWork() || skyEngine != null && skyEngine.hasLightWork();
    }

    /** runLightUpdates */
    public int m_9323_() {
        int work = 0;
        if (blockEngine != null) {
            work += blockEngine.m_9323_();
        }
        if (skyEngine != null) {
            work += skyEngine.m_9323_();
        }
        return work;
    }

    /** updateSectionStatus */
    public void m_6191_(SectionPos pos, boolean empty) {
        if (blockEngine != null) {
            blockEngine.updateSectionStatus(pos, empty);
        }
        if (skyEngine != null) {
            skyEngine.updateSectionStatus(pos, empty);
        }
    }

    /** propagateLightSources */
    public void m_142519_(ChunkPos pos) {
        if (blockEngine != null) {
            blockEngine.propagateLightSources(pos);
        }
        if (skyEngine != null) {
            skyEngine.propagateLightSources(pos);
        }
    }

    /** setLightEnabled */
    public void m_9335_(ChunkPos pos, boolean enabled) {
        if (blockEngine != null) {
            blockEngine.setLightEnabled(pos, enabled);
        }
        if (skyEngine != null) {
            skyEngine.setLightEnabled(pos, enabled);
        }
    }

    public void queueSectionData(LightLayer layer, SectionPos pos, DataLayer data) {
        LightEngine<?, ?> engine = layer == LightLayer.BLOCK ? blockEngine : skyEngine;
        if (engine != null) {
            engine.m_284203_(pos.m_123252_(), data);
        }
    }

    /** getLayerListener */
    public LayerLightEventListener m_75814_(LightLayer layer) {
        LightEngine<?, ?> engine = layer == LightLayer.BLOCK ? blockEngine : skyEngine;
        return engine != null ? engine : pos -> 0;
    }

    /** getDebugData */
    public String m_75816_(LightLayer layer, SectionPos pos) {
        LightEngine<?, ?> engine = layer == LightLayer.BLOCK ? blockEngine : skyEngine;
        return engine == null ? "n/a" : engine.storage.debugData(pos.m_123252_());
    }

    /** The layer readers see for a section, or null. */
    public DataLayer visibleLayer(LightLayer layer, SectionPos pos) {
        LightEngine<?, ?> engine = layer == LightLayer.BLOCK ? blockEngine : skyEngine;
        return engine == null ? null : engine.storage.f_75731_.m_75532_(pos.m_123252_());
    }
}

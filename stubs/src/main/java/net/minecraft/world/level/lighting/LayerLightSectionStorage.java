// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: a light layer's sections, staged in
// an updating map and published to readers as a visible map.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

public abstract class LayerLightSectionStorage<M extends DataLayerStorageMap<M>> {
    protected final LevelHeightAccessor heights;
    /** visibleSectionData: what readers see. */
    protected volatile M f_75731_;
    /** updatingSectionData: where the engine writes. */
    protected final M f_75732_;
    /** changedSections since the last swap. */
    protected final LongSet f_75733_ = new LongOpenHashSet();
    private final Set<Long> lightEnabled = ConcurrentHashMap.newKeySet();

    protected LayerLightSectionStorage(LightChunkGetter chunkSource, M updating) {
        heights = chunkSource.m_7653_();
        f_75732_ = updating;
        f_75731_ = updating.copy();
    }

    /** The lowest and highest section that holds light, padding sections included. */
    int minSection() {
        return heights.m_151560_() - 1;
    }

    int maxSection() {
        return heights.m_151560_() + heights.m_151559_();
    }

    void put(long key, DataLayer data) {
        if (data == null) {
            f_75732_.map.remove(key);
        } else {
            f_75732_.map.put(key, data);
        }
        f_75733_.add(key);
        onChanged(key);
    }

    protected void onChanged(long key) {
    }

    boolean hasChanges() {
        return !f_75733_.isEmpty();
    }

    protected void swapSectionMap() {
        if (!f_75733_.isEmpty()) {
            f_75731_ = f_75732_.copy();
            f_75733_.clear();
        }
    }

    void setLightEnabled(ChunkPos pos, boolean enabled) {
        if (enabled) {
            lightEnabled.add(pos.m_45588_());
        } else {
            lightEnabled.remove(pos.m_45588_());
        }
    }

    boolean lightEnabled(int chunkX, int chunkZ) {
        return lightEnabled.contains(ChunkPos.m_45589_(chunkX, chunkZ));
    }

    int getLightValue(BlockPos pos) {
        long key = SectionPos.m_123209_(pos.m_123341_() >> 4, pos.m_123342_() >> 4, pos.m_123343_() >> 4);
        DataLayer layer = f_75731_.m_75532_(key);
        return layer != null ? layer.m_62560_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15)
                : lightWithoutData(pos);
    }

    /** The light of a cell whose section holds no data. */
    protected int lightWithoutData(BlockPos pos) {
        return 0;
    }

    String debugData(long key) {
        DataLayer layer = f_75731_.m_75532_(key);
        return layer == null ? "absent" : layer.m_280098_() ? "uniform" : "stored";
    }
}

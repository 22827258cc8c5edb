// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: sky sections, with the top stored
// section of each column so that a cell without data can read down from above.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

public class SkyLightSectionStorage extends LayerLightSectionStorage<SkyLightSectionStorage.SkyDataLayerStorageMap> {
    SkyLightSectionStorage(LightChunkGetter chunkSource) {
        super(chunkSource, new SkyDataLayerStorageMap(new Long2ObjectOpenHashMap<>(), new Long2IntOpenHashMap(),
                chunkSource.m_7653_().m_151560_() - 1));
    }

    @Override
    protected void onChanged(long key) {
        SkyDataLayerStorageMap updating = f_75732_;
        long column = SectionPos.m_123240_(key);
        int y = SectionPos.y(key);
        if (updating.map.containsKey(key)) {
            if (y + 1 > updating.topSections.get(column)) {
                updating.topSections.put(column, y + 1);
            }
            return;
        }
        if (updating.topSections.get(column) != y + 1) {
            return;
        }
        for (int below = y - 1; below >= minSection(); below--) {
            if (updating.map.containsKey(SectionPos.m_123209_(SectionPos.x(key), below, SectionPos.z(key)))) {
                updating.topSections.put(column, below + 1);
                return;
            }
        }
        updating.topSections.remove(column);
    }

    /** Reads the bottom layer of the nearest stored section above, or full sky in a lit chunk. */
    @Override
    protected int lightWithoutData(BlockPos pos) {
        SkyDataLayerStorageMap visible = f_75731_;
        int x = pos.m_123341_() >> 4, z = pos.m_123343_() >> 4;
        int top = visible.topSections.get(SectionPos.m_123209_(x, 0, z));
        for (int y = (pos.m_123342_() >> 4) + 1; y < top; y++) {
            DataLayer above = visible.m_75532_(SectionPos.m_123209_(x, y, z));
            if (above != null) {
                return above.m_62560_(pos.m_123341_() & 15, 0, pos.m_123343_() & 15);
            }
        }
        return lightEnabled(x, z) ? 15 : 0;
    }

    protected static final class SkyDataLayerStorageMap extends DataLayerStorageMap<SkyDataLayerStorageMap> {
        int currentLowestY;
        final Long2IntOpenHashMap topSections;

        SkyDataLayerStorageMap(Long2ObjectOpenHashMap<DataLayer> map, Long2IntOpenHashMap topSections, int lowestY) {
            super(map);
            this.topSections = topSections;
            topSections.defaultReturnValue(Integer.MIN_VALUE);
            currentLowestY = lowestY;
        }

        @Override
        public SkyDataLayerStorageMap copy() {
            return new SkyDataLayerStorageMap(map.clone(), topSections.clone(), currentLowestY);
        }
    }
}

// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

public class BlockLightSectionStorage extends LayerLightSectionStorage<BlockLightSectionStorage.BlockDataLayerStorageMap> {
    BlockLightSectionStorage(LightChunkGetter chunkSource) {
        // The game also passes LightLayer.BLOCK here; this stub's parent storage takes no layer.
        super(chunkSource, new BlockDataLayerStorageMap(new Long2ObjectOpenHashMap<>()));
    }

    protected static final class BlockDataLayerStorageMap extends DataLayerStorageMap<BlockDataLayerStorageMap> {
        BlockDataLayerStorageMap(Long2ObjectOpenHashMap<DataLayer> map) {
            super(map);
        }

        @Override
        public BlockDataLayerStorageMap copy() {
            return new BlockDataLayerStorageMap(map.clone());
        }
    }
}

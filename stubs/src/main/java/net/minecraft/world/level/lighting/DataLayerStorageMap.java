// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: a storage's section layers by key.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.chunk.DataLayer;

public abstract class DataLayerStorageMap<M extends DataLayerStorageMap<M>> {
    protected final Long2ObjectOpenHashMap<DataLayer> map;

    protected DataLayerStorageMap(Long2ObjectOpenHashMap<DataLayer> map) {
        this.map = map;
    }

    public abstract M copy();

    /** getLayer */
    public DataLayer m_75532_(long key) {
        return map.get(key);
    }
}

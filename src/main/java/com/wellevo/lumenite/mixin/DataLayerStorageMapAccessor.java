package com.wellevo.lumenite.mixin;

import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.DataLayerStorageMap;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Reads and replaces a storage map's backing {@code map}, so the visible map can be
 * given a shared layer map on the first buffer swap.
 */
@Mixin(DataLayerStorageMap.class)
public interface DataLayerStorageMapAccessor {
    @org.spongepowered.asm.mixin.gen.Accessor("map")
    it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<DataLayer> lumenite$map();

    @org.spongepowered.asm.mixin.gen.Accessor("map")
    @org.spongepowered.asm.mixin.Mutable
    void lumenite$setMap(it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<DataLayer> map);
}

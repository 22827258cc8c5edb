package com.wellevo.lumenite.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.DataLayerStorageMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads and replaces a storage map's backing {@code map}, so the visible map can be
 * given a shared layer map on the first buffer swap.
 */
@Mixin(DataLayerStorageMap.class)
public interface DataLayerStorageMapAccessor {
    @Accessor("map")
    Long2ObjectOpenHashMap<DataLayer> lumenite$map();

    @Accessor("map")
    @Mutable
    void lumenite$setMap(Long2ObjectOpenHashMap<DataLayer> map);
}

package com.wellevo.lumenite.mixin;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the sky map's per-column top sections and its current lowest y, both
 * readable and replaceable.
 */
@Mixin(targets = "net.minecraft.world.level.lighting.SkyLightSectionStorage$SkyDataLayerStorageMap")
public interface SkyDataLayerStorageMapAccessor {
    @Accessor("topSections")
    Long2IntOpenHashMap lumenite$topSections();

    @Accessor("topSections")
    @Mutable
    void lumenite$setTopSections(Long2IntOpenHashMap topSections);

    @Accessor("currentLowestY")
    int lumenite$lowestY();

    /**
     * Written on every swap so the visible map's lowest y follows the pending map's.
     */
    @Accessor("currentLowestY")
    void lumenite$setLowestY(int lowestY);
}

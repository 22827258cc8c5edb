package com.wellevo.lumenite.mixin;

import com.wellevo.lumenite.SharedLayerMap;
import com.wellevo.lumenite.SharedTopMap;
import com.wellevo.lumenite.VisibleLight;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.DataLayerStorageMap;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Publishes a storage's pending section map in place on {@code swapSectionMap}. On the
 * first swap the visible map adopts a shared view of the pending backing map (and, for
 * sky storage, of its top sections); every later swap patches only the changed sections
 * into it.
 */
@Mixin(LayerLightSectionStorage.class)
public abstract class LayerLightSectionStorageMixin<M extends DataLayerStorageMap<M>> implements VisibleLight {
    @Shadow
    protected volatile M f_75731_;

    @Shadow
    @Final
    protected M f_75732_;

    @Shadow
    @Final
    protected LongSet f_75733_;

    @Unique
    private SharedLayerMap lumenite$layers;

    /** Reads a section's layer from the visible map. */
    @Override
    public DataLayer lumenite$visibleLayer(long key) {
        // Reads through the volatile field, so it sees the map published by the latest swap.
        return this.f_75731_.m_75532_(key);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Inject(method = "swapSectionMap", at = @At("HEAD"))
    private void lumenite$publishInPlace(CallbackInfo ci) {
        // No changed sections means nothing to publish; the visible map stays as it is.
        if (this.f_75733_.isEmpty()) {
            return;
        }

        final M visible = this.f_75731_;
        final var source = ((DataLayerStorageMapAccessor) this.f_75732_).lumenite$map();
        // Only sky storage maps carry top sections and a lowest y.
        final SkyDataLayerStorageMapAccessor sky = this.f_75732_ instanceof SkyDataLayerStorageMapAccessor s ? s : null;

        // lumenite$layers doubles as the first-swap flag; only this branch replaces the visible
        // map's backing map.
        if (lumenite$layers == null) {
            // First swap: the visible map shares the pending map's layers (and sky tops).
            lumenite$layers = new SharedLayerMap(source);
            if (sky != null) {
                // lumenite$tops is set only here, so the sky branch below relies on a sky storage
                // having passed through this first swap.
                lumenite$tops = new SharedTopMap(sky.lumenite$topSections());
                ((SkyDataLayerStorageMapAccessor) visible).lumenite$setTopSections(lumenite$tops);
                ((SkyDataLayerStorageMapAccessor) visible).lumenite$setLowestY(sky.lumenite$lowestY());
            }
            ((DataLayerStorageMapAccessor) visible).lumenite$setMap(lumenite$layers);
        } else {
            // Changed sections publish their current layer instance.
            for (final LongIterator it = this.f_75733_.iterator(); it.hasNext(); ) {
                final long key = it.nextLong();
                final DataLayer layer = source.get(key);
                // Skips the write when the same layer instance is already visible.
                if (layer != null && lumenite$layers.get(key) != layer) {
                    lumenite$layers.put(key, layer);
                }
            }

            if (sky != null) {
                final var sourceTops = sky.lumenite$topSections();
                // Mirror the pending top-section default and lowest y.
                lumenite$tops.defaultReturnValue(sourceTops.defaultReturnValue());
                ((SkyDataLayerStorageMapAccessor) visible).lumenite$setLowestY(sky.lumenite$lowestY());
                // Copy each changed column's top section, or drop it when the pending map has none.
                for (final LongIterator it = this.f_75733_.iterator(); it.hasNext(); ) {
                    // Several changed sections can share a column, so one column may be written
                    // more than once per swap.
                    final long column = SectionPos.m_123240_(it.nextLong());
                    if (sourceTops.containsKey(column)) {
                        lumenite$tops.put(column, sourceTops.get(column));
                    } else {
                        lumenite$tops.remove(column);
                    }
                }
            }
            // Changed sections gone from the pending map leave the visible one.
            for (final LongIterator it = this.f_75733_.iterator(); it.hasNext(); ) {
                // Removal runs after the updates above, so a key absent from the pending map
                // always ends up absent from the visible one.
                final long key = it.nextLong();
                if (!source.containsKey(key)) {
                    lumenite$layers.remove(key);
                }
            }
        }

        // Writing the volatile field again publishes the in-place edits to readers, even though
        // the reference is unchanged.
        this.f_75731_ = visible;
        // Clearing marks every change as published; later calls return early until new sections
        // change.
        this.f_75733_.clear();
    }

    /**
     * Null until the first swap of a sky storage; stays null for other storages.
     */
    @Unique
    private SharedTopMap lumenite$tops;
}

/*
 * Reads a light engine's private section storage, typed as LayerLightSectionStorage, through a
 * cast to this interface.
 */
package com.wellevo.lumenite.mixin;

import net.minecraft.world.level.lighting.LayerLightSectionStorage;
import net.minecraft.world.level.lighting.LightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads an engine's {@code storage}.
 */
@Mixin(LightEngine.class)
public interface LightEngineAccessor {
    @Accessor("storage")
    LayerLightSectionStorage<?> lumenite$storage();
}

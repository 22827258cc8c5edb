/*
 * Gives a cast LevelLightEngine read access to its private block and sky engines, whose storage
 * can then be reached through LightEngineAccessor.
 */
package com.wellevo.lumenite.mixin;

import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.lighting.LightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the block and sky engines.
 */
@Mixin(LevelLightEngine.class)
public interface LevelLightEngineAccessor {
    @Accessor("blockEngine")
    LightEngine<?, ?> lumenite$blockEngine();

    @Accessor("skyEngine")
    LightEngine<?, ?> lumenite$skyEngine();
}

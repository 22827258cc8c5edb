/*
 * Adds a single LevelLighting slot to every LevelLightEngine, reached by casting the engine to
 * LightingHost. It stays null until an attach hook sets it, and the client hooks take null to mean
 * the stock behaviour should be left alone.
 */
package com.wellevo.lumenite.mixin;

import com.wellevo.lumenite.LevelLighting;
import com.wellevo.lumenite.LightingHost;

import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Carries the level's lighting runtime onto the stock {@link LevelLightEngine}. */
@Mixin(LevelLightEngine.class)
public abstract class LevelLightEngineMixin implements LightingHost {
    @Unique
    private LevelLighting lumenite$lighting;

    @Override
    public LevelLighting lumenite$lighting() {
        return lumenite$lighting;
    }

    @Override
    public void lumenite$lighting(final LevelLighting lighting) {
        this.lumenite$lighting = lighting;
    }
}

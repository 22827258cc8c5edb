/*
 * Lets code outside the chunk map call its private releaseLightTicket for a given chunk position
 * by casting the map to this interface.
 */
package com.wellevo.lumenite.mixin;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the chunk map's private light-ticket release.
 */
@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {
    @Invoker("releaseLightTicket")
    void lumenite$releaseLightTicket(ChunkPos pos);
}

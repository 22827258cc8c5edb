/*
 * Swaps the client light engine's handling over to a LevelLighting runtime when the engine is
 * built with block light over a ClientChunkCache and the vanilla-client property is not set. Every
 * hook fetches the runtime through LightingHost and does nothing when it is null, so engines that
 * were never attached keep their stock behaviour. Only checkBlock is cancelled and redirected. The
 * setLightEnabled and queueSectionData hooks only observe, and the stock code still runs after
 * them. After runLightUpdates returns, received data is marked applied and then queued checks are
 * flushed.
 */
package com.wellevo.lumenite.mixin;

import com.wellevo.lumenite.LevelLighting;
import com.wellevo.lumenite.LightScheduler;
import com.wellevo.lumenite.LightingHost;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes the client's {@link LevelLightEngine} (the {@code ClientChunkCache} chunk
 * source) through {@link LevelLighting}, with the check queue flushed after the
 * client's {@code runLightUpdates}, unless {@code -Dlumenite.vanillaclient=true}
 * keeps vanilla lighting.
 */
@Mixin(LevelLightEngine.class)
public abstract class ClientLevelLightEngineMixin {
    /**
     * Static, so every attached client engine shares this one scheduler, while each engine still
     * gets its own LevelLighting.
     */
    private static final LightScheduler SCHEDULER = new LightScheduler(LightScheduler.CLIENT);

    /**
     * Returns null for an engine that was not attached (no block light, a chunk source other than
     * ClientChunkCache, or the vanilla property set), and each hook below checks for that.
     */
    private LevelLighting lumenite$host() {
        return ((LightingHost) this).lumenite$lighting();
    }

    /**
     * Runs at TAIL, after the constructor body, so the engine handed to LevelLighting has all its
     * own fields set.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void lumenite$attach(LightChunkGetter chunkGetter, boolean hasBlockLight, boolean hasSkyLight,
            CallbackInfo ci) {
        // Boolean.getBoolean reads a system property, so only the exact value true opts out; an
        // absent or other value lets the runtime attach.
        if (!hasBlockLight || !(chunkGetter instanceof ClientChunkCache cache)
                || Boolean.getBoolean("lumenite.vanillaclient")) {
            return;
        }
        ClientLevel level = (ClientLevel) cache.m_7653_();
        // Work given to the runtime's executor is posted through minecraft.m_6937_ and from there
        // handed to level.m_194171_; the null chunk map and final true set this client
        // construction apart from the server one, which passes its chunk map and false.
        final var minecraft = Minecraft.m_91087_();
        ((LightingHost) this).lumenite$lighting(new LevelLighting((LevelLightEngine) (Object) this,
                chunkGetter, null, SCHEDULER, runnable -> minecraft.m_6937_(() -> level.m_194171_(runnable)), true));
    }

    /**
     * Cancels the stock check only when a runtime is attached; otherwise vanilla checkBlock runs
     * unchanged.
     */
    @Inject(method = "checkBlock", at = @At("HEAD"), cancellable = true)
    private void lumenite$checkBlock(BlockPos pos, CallbackInfo ci) {
        final var lighting = lumenite$host();
        if (lighting != null) {
            lighting.checkBlock(pos);
            ci.cancel();
        }
    }

    /**
     * Not cancellable: the runtime learns the chunk's new enabled flag and the stock
     * setLightEnabled then runs as usual.
     */
    @Inject(method = "setLightEnabled", at = @At("HEAD"))
    private void lumenite$lightEnabled(ChunkPos pos, boolean value, CallbackInfo ci) {
        final var lighting = lumenite$host();
        if (lighting != null) {
            lighting.lightEnabled(pos, value);
        }
    }

    /**
     * Runs after the stock updates have been processed; receivedApplied comes before flushChecks,
     * and the integer result in cir is left untouched.
     */
    @Inject(method = "runLightUpdates", at = @At("RETURN"))
    private void lumenite$receivedApplied(CallbackInfoReturnable<Integer> cir) {
        final var lighting = lumenite$host();
        if (lighting != null) {
            lighting.receivedApplied();
            lighting.flushChecks();
        }
    }

    /**
     * Sees each incoming section and its data at HEAD, before the stock queueSectionData stores
     * it, without cancelling it.
     */
    @Inject(method = "queueSectionData", at = @At("HEAD"))
    private void lumenite$sectionReceived(LightLayer layer, SectionPos pos, DataLayer data, CallbackInfo ci) {
        final var lighting = lumenite$host();
        if (lighting != null) {
            lighting.sectionReceived(layer, pos, data);
        }
    }
}

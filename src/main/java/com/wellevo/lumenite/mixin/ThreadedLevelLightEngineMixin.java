/*
 * Binds the server's ThreadedLevelLightEngine to a LevelLighting runtime that is built in the
 * constructor hook. The runtime gets the chunk map, a server-mode scheduler and the engine's
 * mailbox as its executor. Unlike the client mixin, no hook checks for a missing runtime, because
 * the constructor hook always attaches one. lightChunk and checkBlock are fully replaced, while
 * queueSectionData is replaced only for non-null data. tryScheduleUpdate first flushes queued
 * checks when lumenite$server.m_18695_() is true, updateChunkStatus turns lighting off for the
 * chunk, and close shuts the runtime down after the stock close.
 */
package com.wellevo.lumenite.mixin;

import com.wellevo.lumenite.LevelLighting;
import com.wellevo.lumenite.LightScheduler;
import com.wellevo.lumenite.LightingHost;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkTaskPriorityQueueSorter;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.util.thread.ProcessorHandle;
import net.minecraft.util.thread.ProcessorMailbox;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands the server's light engine work to {@link LevelLighting}: chunk lighting, block
 * checks, loaded section data, check flushes on the server thread, chunk unloads and close.
 */
@Mixin(ThreadedLevelLightEngine.class)
public abstract class ThreadedLevelLightEngineMixin {
    /**
     * Set once in the constructor hook and read only by the flush hook.
     */
    private MinecraftServer lumenite$server;

    /**
     * Set by the constructor hook before any other hook can run, so callers use the result without
     * a null check.
     */
    private LevelLighting lumenite$host() {
        return ((LightingHost) this).lumenite$lighting();
    }

    /**
     * Each server engine builds its own scheduler, unlike the shared static client one;
     * mailbox::m_6937_ becomes the runtime's executor, and false marks the server variant.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void lumenite$attach(LightChunkGetter chunkGetter, ChunkMap chunkMap, boolean hasSkyLight,
            ProcessorMailbox<Runnable> mailbox, ProcessorHandle<ChunkTaskPriorityQueueSorter.Message<Runnable>> sorter,
            CallbackInfo ci) {
        lumenite$server = ((ServerLevel) chunkGetter.m_7653_()).m_7654_();
        final var scheduler = new LightScheduler(LightScheduler.SERVER);
        ((LightingHost) this).lumenite$lighting(new LevelLighting((ThreadedLevelLightEngine) (Object) this,
                chunkGetter, chunkMap, scheduler, mailbox::m_6937_, false));
    }

    /**
     * Setting the return value cancels the stock lightChunk; callers get the runtime's future
     * instead, with lit passed through unchanged.
     */
    @Inject(method = "lightChunk", at = @At("HEAD"), cancellable = true)
    private void lumenite$lightChunk(ChunkAccess chunk, boolean lit,
            CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        cir.setReturnValue(lumenite$host().lightChunk(chunk, lit));
    }

    /**
     * Always cancelled: every block check on the server goes only to the runtime.
     */
    @Inject(method = "checkBlock", at = @At("HEAD"), cancellable = true)
    private void lumenite$checkBlock(BlockPos pos, CallbackInfo ci) {
        lumenite$host().checkBlock(pos);
        ci.cancel();
    }

    /**
     * Null data falls through to the stock queueSectionData; only non-null layers are taken over,
     * with the stock call cancelled.
     */
    @Inject(method = "queueSectionData", at = @At("HEAD"), cancellable = true)
    private void lumenite$sectionLoaded(LightLayer layer, SectionPos pos, DataLayer data, CallbackInfo ci) {
        if (data != null) {
            lumenite$host().sectionLoaded(layer, pos, data);
            ci.cancel();
        }
    }

    /**
     * Runs before the stock scheduling logic; when m_18695_ on the server returns false, no flush
     * happens and only the stock method runs.
     */
    @Inject(method = "tryScheduleUpdate", at = @At("HEAD"))
    private void lumenite$flushChecks(CallbackInfo ci) {
        if (lumenite$server.m_18695_()) {
            lumenite$host().flushChecks();
        }
    }

    /**
     * Every updateChunkStatus call is passed on as lighting disabled for that chunk; the stock
     * method still runs afterwards.
     */
    @Inject(method = "updateChunkStatus", at = @At("HEAD"))
    private void lumenite$chunkUnloaded(ChunkPos pos, CallbackInfo ci) {
        lumenite$host().lightEnabled(pos, false);
    }

    /**
     * At TAIL, so the runtime is closed only after the stock close has finished.
     */
    @Inject(method = "close", at = @At("TAIL"))
    private void lumenite$close(CallbackInfo ci) {
        lumenite$host().close();
    }
}

package com.wellevo.lumenite;

import com.wellevo.lumenite.mixin.ChunkMapAccessor;
import com.wellevo.lumenite.mixin.LevelLightEngineAccessor;
import com.wellevo.lumenite.mixin.LightEngineAccessor;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.lighting.LightEngine;

/**
 * Lights chunks for one level on scheduler threads and publishes the finished sections to the
 * level's light engine on the engine thread.
 *
 * <p>Used on both sides: on the client, sections received from the server supersede any worker
 * result computed before they arrived.
 */
public final class LevelLighting {

    /** How many tasks may run before the outbox is flushed to the engine. */
    private static final int FLUSH_EVERY = 64;

    private final LevelLightEngine engine;
    private final LightEngine<?, ?> blockEngine;
    private final LightEngine<?, ?> skyEngine;
    private final VisibleLight blockVisible;
    private final VisibleLight skyVisible;
    private final LightChunkGetter chunkGetter;

    private final ChunkMap chunkMap;
    private final Consumer<Runnable> engineThread;

    /** Reused per thread across tasks. */
    private static final ThreadLocal<LightWindow> WINDOWS = new ThreadLocal<>();
    private final LightScheduler scheduler;
    /**
     * On the client, flush skips superseded results and notifies every neighbour marked dirty. On
     * the server it notifies only the section itself.
     */
    private final boolean client;

    /**
     * Section lights staged by the workers, read by {@link #storedLayer} before the engine's own
     * copy and retired on the engine thread once applied.
     */
    private final Long2ObjectOpenHashMap<DataLayer> pendingBlock = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<DataLayer> pendingSky = new Long2ObjectOpenHashMap<>();

    /**
     * Block cells awaiting a light check, per chunk; {@link #newChecks} lists the chunks whose
     * check task has not been submitted yet.
     */
    private final Long2ObjectOpenHashMap<IntArrayList> pendingChecks = new Long2ObjectOpenHashMap<>();
    private final LongArrayList newChecks = new LongArrayList();

    /** Chunks with light enabled; decides the window's sky flags. */
    private final LongOpenHashSet enabled = new LongOpenHashSet();

    /**
     * received is the stamp the result was computed under, and 0 for loaded and received sections.
     * dirty is a 27-bit neighbour mask with bit (dx + 1) * 9 + (dy + 1) * 3 + (dz + 1).
     */
    private record Publication(long key, DataLayer data, LightLayer layer, SectionPos pos,
                               long received, int dirty) {}

    /** The stamp each received section last arrived under. */
    private final Long2LongOpenHashMap receivedBlock = new Long2LongOpenHashMap();
    private final Long2LongOpenHashMap receivedSky = new Long2LongOpenHashMap();
    /** Stamps received sections; read by workers when a window is built. */
    private volatile long received;
    /** Received sections staged in {@link #pendingBlock}/{@link #pendingSky} until applied. */
    private final List<Publication> receivedPending = new ArrayList<>();

    /** Staged sections awaiting the next flush; filled from several threads. */
    private final Object outboxLock = new Object();
    /**
     * Replaced rather than cleared on each flush, because the engine thread still iterates the
     * previous list.
     */
    private List<Publication> outbox = new ArrayList<>();
    /** Submitted tasks not yet finished. Touched only under {@link #outboxLock}. */
    private int queuedTasks;
    /** Tasks run since the last flush. Touched only under {@link #outboxLock}. */
    private int unflushedTasks;

    private final int minSection;
    private final int minY;
    private final int sectionCount;

    /** Counters reported by {@link #stats()}. */
    private final LongAdder chunkTasks = new LongAdder();
    private final LongAdder chunkNanos = new LongAdder();
    private final LongAdder blockTasks = new LongAdder();
    private final LongAdder blockNanos = new LongAdder();

    public LevelLighting(LevelLightEngine engine, LightChunkGetter chunkGetter,
                         ChunkMap chunkMap, LightScheduler scheduler,
                         Consumer<Runnable> engineThread, boolean client) {
        this.engine = engine;
        blockEngine = ((LevelLightEngineAccessor) engine).lumenite$blockEngine();
        skyEngine = ((LevelLightEngineAccessor) engine).lumenite$skyEngine();
        blockVisible = (VisibleLight) ((LightEngineAccessor) blockEngine).lumenite$storage();
        skyVisible = skyEngine == null ? null : (VisibleLight) ((LightEngineAccessor) skyEngine).lumenite$storage();
        this.chunkGetter = chunkGetter;
        this.chunkMap = chunkMap;
        this.scheduler = scheduler;
        this.engineThread = engineThread;
        this.client = client;
        LevelHeightAccessor heights = chunkGetter.m_7653_();
        // For example, -4 from m_151560_() gives minSection -5 and minY -80.
        minSection = heights.m_151560_() - 1;
        // One padding section below and one above the world.
        minY = minSection << 4;
        // This is two more than m_151559_() to hold the padding sections. storedLayer maps window
        // section s to minSection + s.
        sectionCount = heights.m_151559_() + 2;
    }

    /**
     * Runs {@code task} on the scheduler and flushes once every queued task has finished, or
     * after {@link #FLUSH_EVERY} tasks.
     */
    private void submit(int chunkX, int chunkZ, Runnable task) {
        // Counted before the task reaches the scheduler. Otherwise a fast task could decrement
        // first, and sectionLoaded would see zero while work is still pending.
        synchronized (outboxLock) {
            queuedTasks++;
        }
        scheduler.submit(chunkX, chunkZ, () -> {
            try {
                task.run();
            } finally {
                synchronized (outboxLock) {
                    // The last task to finish always flushes, and otherwise every 64th finished
                    // task does. At zero, unflushedTasks is not incremented, but flush resets it
                    // anyway.
                    if (--queuedTasks == 0 || ++unflushedTasks >= FLUSH_EVERY) flush(null);
                }
            }
        });
    }

    /**
     * The chunk is marked enabled when its task starts, so its window reads the sky flag while the
     * windows of neighbours lit before it do not take it for lit sky. The future
     * completes on the engine thread after the chunk's sections are applied, even when both
     * attempts failed.
     */
    public CompletableFuture<ChunkAccess> lightChunk(ChunkAccess chunk, boolean lit) {
        // Light counts as incorrect until the task has published it.
        chunk.m_8094_(false);
        CompletableFuture<ChunkAccess> future = new CompletableFuture<>();
        submitLight(chunk, lit, future, true);
        return future;
    }

    /**
     * On a first failure the task resubmits itself and returns without completing. Only the final
     * attempt completes the future and releases the ticket.
     */
    private void submitLight(ChunkAccess chunk, boolean lit, CompletableFuture<ChunkAccess> future, boolean retry) {
        ChunkPos pos = chunk.m_7697_();
        submit(pos.f_45578_, pos.f_45579_, () -> {
            synchronized (enabled) {
                enabled.add(pos.m_45588_());
            }
            boolean correct = true;
            try {
                long start = System.nanoTime();
                LightWindow window = window(pos.f_45578_, pos.f_45579_, chunk);
                try {
                    window.lightCentre(skyEngine != null, !lit);
                    stage(window);
                } finally {
                    window.release();
                }
                chunkTasks.increment();
                chunkNanos.add(System.nanoTime() - start);
            } catch (Throwable t) {
                if (retry) {
                    Lumenite.LOGGER.warn("Lighting chunk {} failed, retrying once", pos, t);
                    submitLight(chunk, lit, future, false);
                    return;
                }
                Lumenite.LOGGER.error("Lighting chunk {} failed twice, it will be relit when it next loads", pos, t);
                correct = false;
            }
            // Copied because the lambda needs an effectively final value.
            boolean lightCorrect = correct;
            // The staged sections are applied on the engine thread before the chunk is completed.
            synchronized (outboxLock) {
                // flush requires outboxLock. This step runs on the engine thread only after
                // everything staged so far, this chunk included, is applied and retired.
                flush(() -> {
                    if (!lit) engine.m_9335_(pos, true);
                    chunk.m_8094_(lightCorrect);
                    ((ChunkMapAccessor) chunkMap).lumenite$releaseLightTicket(pos);
                    future.complete(chunk);
                });
            }
        });
    }

    /**
     * Queues a changed block cell for a light check in its chunk; submitted by
     * {@link #flushChecks()}.
     */
    public void checkBlock(BlockPos pos) {
        // The shift floors for negative coordinates: x = -1 gives chunkX -1.
        int chunkX = pos.m_123341_() >> 4;
        int chunkZ = pos.m_123343_() >> 4;
        long key = ChunkPos.m_45589_(chunkX, chunkZ);
        // (chunkX - 1 << 4) parses as (chunkX - 1) << 4, the window's minimum x. For x 37: chunk
        // 2, origin 16, cell x 21. Centre-chunk cells span 16 to 31, and y counts from minY.
        int cell = LightWindow.packCell(pos.m_123341_() - (chunkX - 1 << 4),
                pos.m_123342_() - minY, pos.m_123343_() - (chunkZ - 1 << 4));
        synchronized (pendingChecks) {
            IntArrayList cells = pendingChecks.get(key);
            // A chunk enters newChecks only when its list is created. Cells added before the task
            // removes the list join it and are run by the already-submitted task. Duplicates are
            // kept.
            if (cells == null) {
                cells = new IntArrayList();
                pendingChecks.put(key, cells);
                newChecks.add(key);
            }
            cells.add(cell);
        }
    }

    /** Submits one check task per chunk with newly queued cells. */
    public void flushChecks() {
        long[] keys;
        synchronized (pendingChecks) {
            if (newChecks.isEmpty()) return;
            // Keys are copied under the lock and submitted outside it, so pendingChecks is not
            // held while taking the scheduler and outbox locks.
            keys = newChecks.toLongArray();
            newChecks.clear();
        }
        for (long key : keys) submitCheck(key);
    }

    private void submitCheck(long key) {
        int chunkX = ChunkPos.m_45592_(key);
        int chunkZ = ChunkPos.m_45602_(key);
        submit(chunkX, chunkZ, () -> {
            IntArrayList cells;
            synchronized (pendingChecks) {
                // Removed when the task runs, not when it is submitted, so cells queued in between
                // are included. Cells queued later start a new list and a new task.
                cells = pendingChecks.remove(key);
            }
            runChecks(chunkX, chunkZ, cells, true);
        });
    }

    private void runChecks(int chunkX, int chunkZ, IntArrayList cells, boolean retry) {
        try {
            long start = System.nanoTime();
            LightWindow window = window(chunkX, chunkZ, null);
            try {
                if (!window.chunkPresent[LightWindow.CENTER]) return; // centre chunk unloaded meanwhile
                window.checkBlocks(cells.elements(), cells.size(), skyEngine != null);
                stage(window);
            } finally {
                window.release();
            }
            blockTasks.add(cells.size());
            blockNanos.add(System.nanoTime() - start);
        } catch (Throwable t) {
            if (retry) {
                Lumenite.LOGGER.warn("Light update in chunk {},{} failed, retrying once", chunkX, chunkZ, t);
                // The retry reuses this already-removed list. Cells queued since then go to a
                // separate task.
                submit(chunkX, chunkZ, () -> runChecks(chunkX, chunkZ, cells, false));
            } else {
                Lumenite.LOGGER.error("Light update in chunk {},{} failed twice, dropping {} positions",
                        chunkX, chunkZ, cells.size(), t);
            }
        }
    }

    /** Marks whether light is enabled for a chunk. */
    public void lightEnabled(ChunkPos pos, boolean value) {
        synchronized (enabled) {
            if (value) enabled.add(pos.m_45588_());
            else enabled.remove(pos.m_45588_());
        }
    }

    public void close() {
        scheduler.close();
    }

    /** Stages a loaded section and queues it for the engine. */
    public void sectionLoaded(LightLayer layer, SectionPos pos, DataLayer data) {
        Long2ObjectOpenHashMap<DataLayer> pending = layer == LightLayer.BLOCK ? pendingBlock : pendingSky;
        long key = pos.m_123252_();
        synchronized (pending) {
            pending.put(key, data);
        }
        synchronized (outboxLock) {
            outbox.add(new Publication(key, data, layer, pos, 0L, 0));
            // No running task would flush it, so flush now.
            if (queuedTasks == 0) flush(null);
        }
    }

    /**
     * Registers a section received on the client. Worker results for the section stamped before
     * it arrived are no longer applied.
     */
    public void sectionReceived(LightLayer layer, SectionPos pos, DataLayer data) {
        if (!client) return;
        Long2LongOpenHashMap map = layer == LightLayer.BLOCK ? receivedBlock : receivedSky;
        Long2ObjectOpenHashMap<DataLayer> pending = layer == LightLayer.BLOCK ? pendingBlock : pendingSky;
        long key = pos.m_123252_();
        // Null forgets the section, and its stamp reads as 0 again.
        if (data == null) {
            map.remove(key);
            synchronized (pending) {
                pending.remove(key);
            }
        } else {
            // Staged before the stamp is raised, so a window that reads the new stamp also reads
            // this data.
            synchronized (pending) {
                pending.put(key, data);
            }
            // Stamps start at 1, so they exceed the 0 carried by loaded sections.
            map.put(key, ++received);
            // Windows read the received data until the engine has applied it.
            receivedPending.add(new Publication(key, data, layer, pos, 0L, 0));
        }
    }

    /** The engine now holds the received sections - their staged copies can be retired. */
    public void receivedApplied() {
        for (Publication publication : receivedPending) {
            Long2ObjectOpenHashMap<DataLayer> pending =
                    publication.layer == LightLayer.BLOCK ? pendingBlock : pendingSky;
            synchronized (pending) {
                // The identity check leaves a worker copy staged after the received one in place.
                if (pending.get(publication.key) == publication.data) pending.remove(publication.key);
            }
        }
        receivedPending.clear();
    }

    public String stats() {
        long chunks = chunkTasks.sum();
        long blocks = blockTasks.sum();
        // Integer division: 5,000,000 ns over 10 chunks reports 5 ms and 500 us each. A zero count
        // reports 0 instead of dividing.
        return chunks + " chunk lights, " + chunkNanos.sum() / 1_000_000 + " ms ("
                + (chunks == 0 ? 0 : chunkNanos.sum() / chunks / 1_000) + " us each); "
                + blocks + " block updates, " + blockNanos.sum() / 1_000_000 + " ms ("
                + (blocks == 0 ? 0 : blockNanos.sum() / blocks / 1_000) + " us each)";
    }

    /** Light of a window section: the staged copy if there is one, otherwise the engine's. */
    DataLayer storedLayer(int layer, int x, int section, int z) {
        long key = SectionPos.m_123209_(x, minSection + section, z);
        // Window section 0 is the padding section at minSection.
        Long2ObjectOpenHashMap<DataLayer> pending = layer == LightWindow.BLOCK ? pendingBlock : pendingSky;
        synchronized (pending) {
            DataLayer staged = pending.get(key);
            if (staged != null) return staged;
        }
        VisibleLight visible = layer == LightWindow.BLOCK ? blockVisible : skyVisible;
        // Without a sky engine, skyVisible is null and sky reads return null.
        return visible == null ? null : visible.lumenite$visibleLayer(key);
    }

    private LightWindow window(int chunkX, int chunkZ, ChunkAccess centre) {
        ChunkTerrain terrain = new ChunkTerrain(this, chunkGetter.m_7653_(), chunkX, chunkZ, minY);
        LightWindow window = WINDOWS.get();
        // Pool threads serve several levels, so a reused window is rebuilt when its section count
        // differs from this level's.
        if (window == null || window.sectionCount != sectionCount) {
            window = new LightWindow(terrain, sectionCount);
            WINDOWS.set(window);
        } else {
            window.attach(terrain);
        }
        // Snapshot of the stamp. A section received after this gets a larger stamp and supersedes
        // this window's results on the client.
        window.received = received;
        // Slot c covers chunk (chunkX - 1 + c / 3, chunkZ - 1 + c % 3). Slot 0 is offset (-1, -1),
        // slot 4 the centre, and slot 8 (+1, +1).
        for (int c = 0; c < 9; c++) {
            int cx = chunkX - 1 + c / 3;
            int cz = chunkZ - 1 + c % 3;
            // When a chunk is being lit, slot 4 uses the given chunk instead of the getter's
            // lookup.
            Object access = c == LightWindow.CENTER && centre != null ? centre : chunkGetter.m_6196_(cx, cz);
            // Any other result, null included, leaves the slot unattached.
            if (!(access instanceof ChunkAccess loaded)) continue;
            terrain.attach(c, loaded);
            window.chunkPresent[c] = true;
            if (skyEngine != null) {
                synchronized (enabled) {
                    window.skyEnabled[c] = enabled.contains(ChunkPos.m_45589_(cx, cz));
                }
            }
        }
        return window;
    }

    /** Stages the changed sections of every window chunk that is still loaded. */
    private void stage(LightWindow window) {
        ChunkTerrain terrain = (ChunkTerrain) window.terrain;
        for (int c = 0; c < 9; c++) {
            if (!window.chunkPresent[c]) continue;
            int cx = terrain.chunkX - 1 + c / 3;
            int cz = terrain.chunkZ - 1 + c % 3;
            // Skip chunks that unloaded or changed since the window attached them.
            if (!terrain.stillPresent(c, chunkGetter.m_6196_(cx, cz))) continue;
            for (int s = 0; s < sectionCount; s++) {
                // Sections are laid out chunk-major: slot 4, section 3 is index 4 * sectionCount +
                // 3.
                int idx = c * sectionCount + s;
                if (!window.stored(idx)) continue;
                stage(window, LightWindow.BLOCK, idx, LightLayer.BLOCK, pendingBlock, cx, minSection + s, cz);
                if (skyEngine != null) {
                    stage(window, LightWindow.SKY, idx, LightLayer.SKY, pendingSky, cx, minSection + s, cz);
                }
            }
        }
    }

    private void stage(LightWindow window, int windowLayer, int idx, LightLayer layer,
                       Long2ObjectOpenHashMap<DataLayer> pending, int x, int y, int z) {
        int dirty = window.changed(windowLayer, idx);
        // Unchanged sections are neither copied nor published.
        if (dirty == 0) return;
        long key = SectionPos.m_123209_(x, y, z);
        DataLayer dataLayer = new DataLayer(window.owned[windowLayer][idx]);
        // Visible to storedLayer before the engine has applied it.
        synchronized (pending) {
            pending.put(key, dataLayer);
        }
        synchronized (outboxLock) {
            outbox.add(new Publication(key, dataLayer, layer,
                    SectionPos.m_123173_(x, y, z), window.received, dirty));
        }
    }

    /**
     * Hands everything staged so far to the engine thread, followed by {@code afterwards}.
     * Must be called holding {@link #outboxLock}.
     */
    private void flush(Runnable afterwards) {
        // Reset even when nothing is staged, so the next count of 64 starts over.
        unflushedTasks = 0;
        if (outbox.isEmpty() && afterwards == null) return;
        List<Publication> publications = outbox;
        outbox = new ArrayList<>();
        engineThread.accept(() -> {
            for (Publication publication : publications) {
                // Superseded results are still retired below, and the identity check there leaves
                // the received copy staged.
                if (client && superseded(publication)) continue;
                target(publication.layer).m_284203_(publication.key, publication.data);
            }
            blockEngine.m_9323_();
            if (skyEngine != null) skyEngine.m_9323_();
            // Retire the staged copies now that the engine has them; a newer staged copy stays.
            for (Publication publication : publications) {
                Long2ObjectOpenHashMap<DataLayer> pending =
                        publication.layer == LightLayer.BLOCK ? pendingBlock : pendingSky;
                synchronized (pending) {
                    if (pending.get(publication.key) == publication.data) pending.remove(publication.key);
                }
                if (client) {
                    // Bit 13 is the section itself, bit 0 is offset (-1, -1, -1) and bit 26 is
                    // (+1, +1, +1).
                    for (int bit = 0; bit < 27; bit++) {
                        if ((publication.dirty & 1 << bit) == 0) continue;
                        chunkGetter.m_6506_(publication.layer, publication.pos.m_7918_(bit / 9 - 1, bit / 3 % 3 - 1, bit % 3 - 1));
                    }
                } else {
                    chunkGetter.m_6506_(publication.layer, publication.pos);
                }
            }
            // Runs last, after every publication in this batch is applied and retired.
            if (afterwards != null) afterwards.run();
        });
    }

    /** A result is obsolete once a newer section was received or its chunk is gone. */
    private boolean superseded(Publication publication) {
        Long2LongOpenHashMap map = publication.layer == LightLayer.BLOCK ? receivedBlock : receivedSky;
        // A key never received reads as 0, so only a reception can exceed a worker stamp. Loaded
        // sections carry stamp 0 and are skipped on the client once their key has been received.
        return map.get(publication.key) > publication.received
                || chunkGetter.m_6196_(publication.pos.m_123170_(), publication.pos.m_123222_()) == null;
    }

    private LightEngine<?, ?> target(LightLayer layer) {
        return layer == LightLayer.BLOCK ? blockEngine : skyEngine;
    }
}

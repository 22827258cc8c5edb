// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: the server's light engine, whose
// storage is touched on its mailbox thread only.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.thread.ProcessorHandle;
import net.minecraft.util.thread.ProcessorMailbox;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ThreadedLevelLightEngine extends LevelLightEngine implements AutoCloseable {
    private final LevelHeightAccessor heights;
    private final ProcessorMailbox<Runnable> taskMailbox;
    private volatile boolean updatePending;

    public ThreadedLevelLightEngine(LightChunkGetter chunkGetter, ChunkMap chunkMap, boolean hasSkyLight,
                                    ProcessorMailbox<Runnable> mailbox,
                                    ProcessorHandle<ChunkTaskPriorityQueueSorter.Message<Runnable>> sorter) {
        // The chunk map and sorter are not kept, and tasks go straight to the mailbox; vanilla
        // passes them through the sorter and runs them in batches.
        super(chunkGetter, true, hasSkyLight);
        heights = chunkGetter.m_7653_();
        taskMailbox = mailbox;
    }

    private void addTask(Runnable task) {
        taskMailbox.m_6937_(task);
        updatePending = true;
    }

    /** lightChunk: vanilla lights the chunk's sources on the mailbox thread. */
    public CompletableFuture<ChunkAccess> m_9353_(ChunkAccess chunk, boolean lit) {
        // The lit flag is ignored and no light ticket is released; vanilla lights the sources only
        // when the chunk is not yet lit and releases the chunk map's ticket when done.
        CompletableFuture<ChunkAccess> future = new CompletableFuture<>();
        taskMailbox.m_6937_(() -> {
            for (int i = 0; i < chunk.m_7103_().length; i++) {
                m_6191_(SectionPos.m_123196_(chunk.m_7697_(), chunk.m_151568_(i)), chunk.m_7103_()[i].m_188008_());
            }
            m_142519_(chunk.m_7697_());
            m_9323_();
            chunk.m_8094_(true);
            future.complete(chunk);
        });
        return future;
    }

    @Override
    public void checkBlock(BlockPos pos) {
        BlockPos immutable = pos.m_7949_();
        addTask(() -> super.checkBlock(immutable));
    }

    @Override
    public void queueSectionData(LightLayer layer, SectionPos pos, DataLayer data) {
        addTask(() -> super.queueSectionData(layer, pos, data));
    }

    /** Publishes what the tasks told since the last tick. */
    public void tryScheduleUpdate() {
        if (updatePending) {
            updatePending = false;
            taskMailbox.m_6937_(this::m_9323_);
        }
    }

    /** The chunk left the level: its light is dropped. */
    public void updateChunkStatus(ChunkPos pos) {
        addTask(() -> {
            m_9335_(pos, false);
            for (int y = heights.m_151560_() - 1; y <= heights.m_151560_() + heights.m_151559_(); y++) {
                SectionPos section = SectionPos.m_123196_(pos, y);
                super.queueSectionData(LightLayer.BLOCK, section, null);
                super.queueSectionData(LightLayer.SKY, section, null);
                m_6191_(section, true);
            }
        });
    }

    public boolean isIdle() {
        return taskMailbox.isIdle() && !updatePending;
    }

    @Override
    public void close() {
        taskMailbox.close();
    }
}

/*
 * Checks how LevelLighting settles sections the server sends against results from its own worker,
 * on a hand-built one-chunk level with a stone floor at y 0 and glowstone at (8, 1, 8). Work meant
 * for the engine thread goes into a queue that each test drains only when it chooses, so a test
 * can place a received section before or after a worker result.
 */
package com.wellevo.lumenite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The client's rules for sections received from the server, on a one-chunk level. */
class LevelLightingTest {
  private static final BlockPos LAMP = new BlockPos(8, 1, 8);
  private static final SectionPos SECTION = SectionPos.m_123173_(0, 0, 0);
  /** Window section of chunk section 0: one padding section, then -4..-1. */
  private static final int WINDOW_SECTION = 5;

  private final ConcurrentLinkedQueue<Runnable> engineThread = new ConcurrentLinkedQueue<>();
  private LevelLightEngine engine;
  private LevelLighting lighting;

  @BeforeEach
  void level() {
    // The chunk source reads the engine field on each call, because the engine is created only
    // after the chunk is added.
    Level level = new Level() {
      final ChunkSource source = new ChunkSource() {
        @Override
        public LevelLightEngine m_7827_() {
          return engine;
        }

        @Override
        public BlockGetter m_7653_() {
          return level();
        }
      };

      // Inside the anonymous ChunkSource, this is the source itself, so the outer Level is reached
      // through this method.
      Level level() {
        return this;
      }

      @Override
      public ChunkSource m_7726_() {
        return source;
      }
    };
    LevelChunk chunk = new LevelChunk(new ChunkPos(0, 0), level);
    for (int i = 0; i < 256; i++) {
      // i & 15 is x and i >> 4 is z, so 256 steps cover the whole 16 by 16 layer at y 0.
      chunk.setBlockState(new BlockPos(i & 15, 0, i >> 4), Blocks.STONE.m_49966_());
    }
    chunk.setBlockState(LAMP, Blocks.GLOWSTONE.m_49966_());
    level.m_7726_().add(chunk);
    engine = new LevelLightEngine(level.m_7726_(), true, true);
    // The executor only queues tasks; nothing reaches the engine until runEngineThread drains the
    // queue.
    lighting = new LevelLighting(engine, level.m_7726_(), null,
        new LightScheduler(new LightScheduler.Pool("test", 1)), engineThread::add, true);
  }

  /** Relights the lamp's cell on the pool and waits until its result is handed to the engine thread. */
  private void workerResult() throws InterruptedException {
    lighting.checkBlock(LAMP);
    lighting.flushChecks();
    // Polls every 5 ms and fails after 10 seconds if no task has been queued.
    for (long deadline = System.currentTimeMillis() + 10_000; engineThread.isEmpty(); Thread.sleep(5)) {
      assertTrue(System.currentTimeMillis() < deadline, "no worker result");
    }
  }

  private void runEngineThread() {
    // Polls until the queue is empty, so tasks queued by a running task are run too.
    for (Runnable task; (task = engineThread.poll()) != null; ) {
      task.run();
    }
  }

  private static DataLayer filled(int value) {
    byte[] data = new byte[2048];
    // Each byte holds two 4-bit cells, so value | value << 4 sets all 4096 cells of the 2048-byte
    // layer to value.
    Arrays.fill(data, (byte) (value | value << 4));
    return new DataLayer(data);
  }

  private int storedBlockLight(BlockPos pos) {
    DataLayer layer = lighting.storedLayer(0, 0, WINDOW_SECTION, 0);
    // -1 means LevelLighting holds no stored layer for the section.
    return layer == null ? -1 : layer.m_62560_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15);
  }

  @Test
  void sectionReceivedAfterAWorkerResultWins() throws InterruptedException {
    workerResult();
    DataLayer received = filled(3);
    // Received after the worker result is queued but before it runs, so both the engine and the
    // stored layer must end at 3, not the lamp's 15.
    lighting.sectionReceived(LightLayer.BLOCK, SECTION, received);
    engine.queueSectionData(LightLayer.BLOCK, SECTION, received);
    runEngineThread();
    assertEquals(3, engine.m_75814_(LightLayer.BLOCK).m_7768_(LAMP));
    assertEquals(3, storedBlockLight(LAMP));
  }

  @Test
  void nullReceivedSectionForgetsTheSection() throws InterruptedException {
    lighting.sectionReceived(LightLayer.BLOCK, SECTION, filled(3));
    assertEquals(3, storedBlockLight(LAMP));
    lighting.sectionReceived(LightLayer.BLOCK, SECTION, null);
    assertEquals(-1, storedBlockLight(LAMP));
    // Its stamp is forgotten too: a later worker result is applied.
    workerResult();
    runEngineThread();
    // With the received section forgotten, the worker result lights the lamp's cell to 15.
    assertEquals(15, engine.m_75814_(LightLayer.BLOCK).m_7768_(LAMP));
  }

  @Test
  void receivedAppliedKeepsANewerStagedCopy() throws InterruptedException {
    lighting.sectionReceived(LightLayer.BLOCK, SECTION, filled(0));
    // The worker's copy is staged after the received section of 0s. The engine-thread queue is
    // never run here, yet the stored layer must hold 15 after receivedApplied.
    workerResult();
    lighting.receivedApplied();
    assertEquals(15, storedBlockLight(LAMP));
  }
}

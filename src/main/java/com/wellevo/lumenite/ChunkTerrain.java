/*
 * Presents the nine loaded chunks around one chunk to the light code as a 48-wide window, mapping
 * each window cell to a chunk slot and a level position. The owner attaches chunks by slot, and
 * stillPresent later tells whether a slot still holds the same chunk object. Cell words are packed
 * from two state values and an empty-shape flag, and are cached on the block state only for blocks
 * that PositionIndependence accepts. The sky, section and stored-layer queries read chunk data or
 * ask LevelLighting. The two scratch positions are reused on every call, so one instance must not
 * serve two threads at once.
 */
package com.wellevo.lumenite;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The light window's view of the loaded chunks: slot c holds chunk (chunkX - 1 + c / 3,
 * chunkZ - 1 + c % 3). Window x and z run 0..47 from the window's corner and y counts from minY,
 * so window section 0 is the padding section below the level. Blocks are read from the attached
 * chunks only, never through the level's own chunk loading.
 */
final class ChunkTerrain extends Terrain {
  private static final Direction[] DIRECTIONS = Direction.values();

  private final LevelLighting lighting;
  private final BlockGetter level;
  final int chunkX;
  final int chunkZ;
  private final int minY;
  /**
   * Nine slots indexed as in the class comment; a null slot reads as air, has no sky source and
   * reports no blocks.
   */
  private final ChunkAccess[] chunks = new ChunkAccess[9];
  private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
  /**
   * A second scratch position, so the target cell's position in occludes does not overwrite the
   * source cell's position held in pos.
   */
  private final BlockPos.MutableBlockPos other = new BlockPos.MutableBlockPos();

  ChunkTerrain(LevelLighting lighting, BlockGetter level, int chunkX, int chunkZ, int minY) {
    this.lighting = lighting;
    this.level = level;
    this.chunkX = chunkX;
    this.chunkZ = chunkZ;
    this.minY = minY;
  }

  void attach(int slot, ChunkAccess chunk) {
    chunks[slot] = chunk;
  }

  boolean stillPresent(int slot, LightChunk chunk) {
    // Identity comparison: an equal but different chunk object gives false.
    return chunks[slot] == chunk;
  }

  /** The state at a window cell; air outside the level's height or in an absent chunk. */
  private BlockState state(int x, int y, int z) {
    ChunkAccess chunk = chunks[LightWindow.chunkSlot(x, z)];
    // Window y counts from the padding section, so one is subtracted. For example, y 20 is window
    // section 1, which is chunk section 0, and y 0..15 gives index -1, which reads as air.
    int index = (y >> 4) - 1;
    if (chunk == null || index < 0 || index >= chunk.m_7103_().length) {
      return Blocks.AIR.m_49966_();
    }
    return chunk.m_7103_()[index].m_62982_(x & 15, y & 15, z & 15);
  }

  private BlockPos.MutableBlockPos at(BlockPos.MutableBlockPos target, int x, int y, int z) {
    // Window x 0 is the first block of chunk chunkX - 1. With chunkX 2 and x 17, this gives 16 +
    // 17 = 33, block 1 of chunk 2.
    return target.m_122178_(((chunkX - 1) << 4) + x, minY + y, ((chunkZ - 1) << 4) + z);
  }

  private static boolean emptyShape(BlockState state) {
    return !state.m_60815_() || !state.m_60787_();
  }

  @Override
  int cell(int x, int y, int z) {
    BlockState state = state(x, y, z);
    LightCell cached = (LightCell) state;
    int word = cached.lumenite$cell();
    // A negative word means nothing is cached on this state yet.
    if (word >= 0) {
      return word;
    }
    BlockPos at = at(pos, x, y, z);
    // The first value takes the low bits and emission starts at bit 4. For example, 1 and emission
    // 14 give 1 | 224 = 225 before the flag is added.
    word = state.m_60739_(level, at) | state.getLightEmission(level, at) << 4 | (emptyShape(state) ? EMPTY_SHAPE : 0);
    // The word was computed at one position, so it is cached only when the block is accepted as
    // position-independent. Otherwise every position would reuse this position's emission.
    if (PositionIndependence.check(state.m_60734_())) {
      cached.lumenite$cell(word);
    }
    return word;
  }

  @Override
  boolean occludes(int fx, int fy, int fz, boolean fromEmpty, int tx, int ty, int tz, boolean toEmpty, int direction) {
    Direction towards = DIRECTIONS[direction];
    VoxelShape from = fromEmpty ? Shapes.m_83040_() : state(fx, fy, fz).m_60655_(level, at(pos, fx, fy, fz), towards);
    // The target's face is taken in the opposite direction, so the two faces compared are the ones
    // that touch. An empty flag skips the shape lookup.
    VoxelShape to = toEmpty ? Shapes.m_83040_()
        : state(tx, ty, tz).m_60655_(level, at(other, tx, ty, tz), towards.m_122424_());
    return Shapes.m_83145_(from, to);
  }

  @Override
  int lowestSkySource(int x, int z) {
    ChunkAccess chunk = chunks[LightWindow.chunkSlot(x, z)];
    if (chunk == null) {
      return Integer.MIN_VALUE;
    }
    int lowest = chunk.m_284400_().m_284402_(x & 15, z & 15);
    // MIN_VALUE passes through as "no source". Any other height becomes a window y, for example 70
    // with minY -80 gives 150.
    return lowest == Integer.MIN_VALUE ? lowest : lowest - minY;
  }

  @Override
  boolean sectionMayEmit(int slot, int index) {
    ChunkAccess chunk = chunks[slot];
    // Here index numbers chunk sections with no padding offset, unlike sectionHasBlocks. A state
    // whose emission could vary by position counts as a possible emitter, because its state value
    // proves nothing.
    return chunk != null && chunk.m_7103_()[index].m_63002_(
        state -> state.m_60791_() != 0 || !PositionIndependence.check(state.m_60734_()));
  }

  @Override
  boolean sectionHasBlocks(int slot, int s) {
    ChunkAccess chunk = chunks[slot];
    // s is a window section: 0 is the padding section and s - 1 is the chunk section, so values
    // past the chunk's section count are outside the level.
    if (chunk == null || s < 1 || s > chunk.m_7103_().length) {
      return false;
    }
    LevelChunkSection section = chunk.m_7103_()[s - 1];
    return !section.m_188008_();
  }

  @Override
  DataLayer baseLayer(int layer, int slot, int s) {
    // The slot is decoded as in the class comment. For example, slot 5 gives chunk (chunkX, chunkZ
    // + 1).
    return lighting.storedLayer(layer, chunkX - 1 + slot / 3, s, chunkZ - 1 + slot % 3);
  }
}

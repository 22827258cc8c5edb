/*
 * Abstract source of packed block cells queried by coordinates, with occlusion, sky-source and
 * per-section checks and starting light layers.
 */
package com.wellevo.lumenite;

import net.minecraft.world.level.chunk.DataLayer;

/**
 * Sampled block space. Cells are ints: {@code opacity | emission << 4 | emptyShape << 8}.
 */
abstract class Terrain {

   static final int EMPTY_SHAPE = 1 << 8;

   abstract int cell(int x, int y, int z);

   abstract boolean occludes(int fx, int fy, int fz, boolean fromEmpty, int tx, int ty, int tz, boolean toEmpty, int direction);

   abstract int lowestSkySource(int x, int z);

   abstract boolean sectionMayEmit(int chunkSlot, int section);

   abstract boolean sectionHasBlocks(int chunkSlot, int section);

   /** The layer a section starts from. */
   abstract DataLayer baseLayer(int layer, int chunkSlot, int section);

   static int opacity(int cell) {
      // A zero low nibble still gives opacity 1. For example, cell 0x1E3 has opacity 3, emission
      // 14 and an empty shape.
      return Math.max(1, cell & 15);
   }

   static int emission(int cell) {
      return (cell >> 4) & 15;
   }

   static boolean emptyShape(int cell) {
      return (cell & EMPTY_SHAPE) != 0;
   }
}

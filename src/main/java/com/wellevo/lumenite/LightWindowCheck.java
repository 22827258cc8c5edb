/*
 * Checks LightWindow against a brute-force answer, using flat arrays that stand for a 48-wide,
 * 96-tall world. Each chunk's 3x3 neighbourhood is handed to the window through ArrayTerrain, and
 * published sections land in world. The arrays props, faces, isBlock and lowest are shared by
 * everything. After any place call, the column's lowest must be recomputed, and deriveStoredGlobal
 * must run before compare or reference, because both read storedGlobal. main runs two focused
 * scenarios, a neighbourMask check and twenty seeded runs, each on a fresh instance.
 */
package com.wellevo.lumenite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.world.level.chunk.DataLayer;

/**
 * Drives the real {@link LightWindow} over a generated 3x3 chunk world: lights every chunk, then
 * applies random block changes and cubes, publishing the window's changed sections after each
 * batch, and compares the stored light of both layers against {@link #reference}, a from-scratch
 * relaxation over the whole world.
 */
final class LightWindowCheck {
  /**
   * Six 16-high sections give a 96-cell-tall world. WORLD is the side of the 3x3 chunk square: 48
   * cells.
   */
  private static final int SECTIONS = 6;
  private static final int HEIGHT = SECTIONS * 16;
  private static final int WORLD = 3 * 16;

  /**
   * Cell order is x fastest, then z, then y. For example, x=1, y=2, z=3 gives (2*48+3)*48+1 =
   * 4753.
   */
  private static int index(int x, int y, int z) {
    return (y * WORLD + z) * WORLD + x;
  }

  /* The whole world as live state: property word, face occlusion and block flag per world cell;
     lowest sky source per column; and per layer, the stored section data. */
  private final int[] props = new int[WORLD * WORLD * HEIGHT];
  private final byte[] faces = new byte[props.length];
  private final boolean[] isBlock = new boolean[props.length];
  private final int[] lowest = new int[WORLD * WORLD];
  /**
   * Indexed as world[layer][chunkX*3+chunkZ][section]. A null section reads as light 0 in
   * worldValue. lit marks the chunks already lit, and window copies it into skyEnabled.
   */
  private final DataLayer[][][] world = new DataLayer[2][9][SECTIONS];
  private final boolean[] lit = new boolean[9];
  /**
   * Counts every ArrayTerrain.cell call; readsToShadeNextToLight resets it before measuring.
   */
  private int cellReads;

  /** The window's {@link Terrain} view over this world, translating window coordinates to world
      coordinates. */
  private final class ArrayTerrain extends Terrain {
    /**
     * World coordinates of the window's corner, one chunk west and north of its centre chunk, so
     * they can be -16.
     */
    private final int offsetX;
    private final int offsetZ;

    ArrayTerrain(int offsetX, int offsetZ) {
      this.offsetX = offsetX;
      this.offsetZ = offsetZ;
    }

    private boolean inside(int x, int z) {
      return x >= 0 && x < WORLD && z >= 0 && z < WORLD;
    }

    @Override
    int cell(int x, int y, int z) {
      cellReads++;
      int wx = x + offsetX;
      int wz = z + offsetZ;
      // Outside the world, 15 is opacity 15 with no emission and no empty-shape bit, in the layout
      // place builds.
      return inside(wx, wz) ? props[index(wx, y, wz)] : 15;
    }

    @Override
    boolean occludes(int fromX, int fromY, int fromZ, boolean fromEmpty,
                     int toX, int toY, int toZ, boolean toEmpty, int direction) {
      // The empty-shape flags are dropped, so the answer comes from face bits alone after shifting
      // to world coordinates.
      return LightWindowCheck.this.occludes(fromX + offsetX, fromY, fromZ + offsetZ,
          toX + offsetX, toY, toZ + offsetZ, direction);
    }

    @Override
    int lowestSkySource(int x, int z) {
      int wx = x + offsetX;
      int wz = z + offsetZ;
      // Columns outside the world report Integer.MIN_VALUE, the same value computeLowest gives a
      // column with no occluder.
      return inside(wx, wz) ? lowest[wz * WORLD + wx] : Integer.MIN_VALUE;
    }

    @Override
    boolean sectionMayEmit(int chunkSlot, int sectionIndex) {
      return true;
    }

    private int worldChunk(int chunkSlot) {
      // Adds the slot's x offset (slot/3) and z offset (slot%3) to the corner chunk. For centre
      // chunk 4 the corner is 0,0, so slot 5 gives 1*3+2 = 5. For chunk 0 the corner is -1,-1, so
      // slot 4 gives 0.
      return ((offsetX >> 4) + chunkSlot / 3) * 3 + (offsetZ >> 4) + chunkSlot % 3;
    }

    @Override
    boolean sectionHasBlocks(int chunkSlot, int section) {
      return LightWindowCheck.this.sectionHasBlocks(worldChunk(chunkSlot), section);
    }

    @Override
    DataLayer baseLayer(int layer, int chunkSlot, int section) {
      return world[layer][worldChunk(chunkSlot)][section];
    }
  }

  private boolean occludes(int fx, int fy, int fz, int tx, int ty, int tz, int direction) {
    // Directions pair up by their low bit. The leaving cell's face uses direction and the entering
    // cell's face uses direction^1; either solid face blocks.
    boolean fromSolid = (faces[index(fx, fy, fz)] & (1 << direction)) != 0;
    boolean toSolid = (faces[index(tx, ty, tz)] & (1 << (direction ^ 1))) != 0;
    return fromSolid || toSolid;
  }

  private void generate(Random random) {
    // The empty-shape bit alone: air with no opacity or emission.
    Arrays.fill(props, Terrain.EMPTY_SHAPE);
    for (int z = 0; z < WORLD; z++) {
      for (int x = 0; x < WORLD; x++) {
        // Ground tops fall in 20..27. Solid fill starts at 16, leaving section 0 as air. The
        // feature loop covers y 16 to 47.
        int ground = 20 + random.nextInt(8);
        for (int y = 16; y < ground; y++) place(x, y, z, 15, 0, true, 0);
        for (int y = 16; y < WORLD; y++) {
          // One roll per cell, with cumulative thresholds. Below ground, rolls under 8 always
          // carve a tunnel, so the other features appear only above ground: 0-2 platform, 3 lamp,
          // 4-5 translucent, 6-7 shaped.
          int roll = random.nextInt(100);
          if (y < ground && roll < 8) {
            place(x, y, z, 0, 0, true, 0); // tunnel in the ground
          } else if (y >= ground && roll < 3) {
            place(x, y, z, 15, 0, true, 0); // floating platform
          } else if (roll < 4) {
            place(x, y, z, 0, 1 + random.nextInt(15), true, 0); // lamp
          } else if (roll < 6) {
            place(x, y, z, 1 + random.nextInt(3), 0, true, 0); // partly translucent
          } else if (roll < 8) {
            place(x, y, z, 0, 0, false, random.nextInt(64)); // slabs, stairs, fences
          }
        }
      }
    }
    // Runs after all placement because each column's scan sees the whole column.
    for (int z = 0; z < WORLD; z++) {
      for (int x = 0; x < WORLD; x++) lowest[z * WORLD + x] = computeLowest(x, z);
    }
  }

  private void place(int x, int y, int z, int opacity, int emission,
                     boolean emptyShape, int solidFaces) {
    int i = index(x, y, z);
    // Low four bits are opacity, the next four are emission, plus the EMPTY_SHAPE flag. isBlock
    // holds for anything but plain empty-shape air.
    props[i] = opacity | emission << 4 | (emptyShape ? Terrain.EMPTY_SHAPE : 0);
    faces[i] = (byte) solidFaces;
    isBlock[i] = opacity != 0 || emission != 0 || !emptyShape;
  }

  private int computeLowest(int x, int z) {
    // Walks down from HEIGHT-2, testing cell y and the face between y+1 and y. It returns the cell
    // just above the first occluder, so opaque ground at y=25 under air gives 26. The top cell is
    // never tested as an occluder.
    for (int y = HEIGHT - 2; y >= 0; y--) {
      int lower = index(x, y, z);
      boolean occluded = (props[lower] & 0xF) != 0
          || occludes(x, y + 1, z, x, y, z, LightWindow.DOWN);
      if (occluded) return y + 1;
    }
    return Integer.MIN_VALUE;
  }

  private boolean sectionHasBlocks(int chunk, int section) {
    // The bottom and top sections never count as having blocks. chunk/3 and chunk%3 give the
    // chunk's x and z.
    if (section == 0 || section == SECTIONS - 1) return false;
    int x0 = (chunk / 3) << 4;
    int z0 = (chunk % 3) << 4;
    for (int y = (section << 4); y < (section + 1) << 4; y++) {
      for (int z = z0; z < z0 + 16; z++) {
        for (int x = x0; x < x0 + 16; x++) {
          if (isBlock[index(x, y, z)]) return true;
        }
      }
    }
    return false;
  }

  /**
   * One window is shared, and each window() call re-attaches it, so a window stays valid only
   * until the next call.
   */
  private LightWindow reused;

  private LightWindow window(int chunk) {
    int cx = chunk / 3;
    int cz = chunk % 3;
    // For chunk 0 this corner is (-16,-16), partly outside the world; ArrayTerrain.inside handles
    // that.
    ArrayTerrain terrain = new ArrayTerrain((cx - 1) << 4, (cz - 1) << 4);
    if (reused == null) {
      reused = new LightWindow(terrain, SECTIONS);
    } else {
      reused.release();
      reused.attach(terrain);
    }
    LightWindow window = reused;
    // Only slots inside the world are marked present. Sky is enabled only for chunks already lit.
    for (int c = 0; c < 9; c++) {
      int wx = cx - 1 + c / 3;
      int wz = cz - 1 + c % 3;
      if (wx < 0 || wx > 2 || wz < 0 || wz > 2) continue;
      window.chunkPresent[c] = true;
      window.skyEnabled[c] = lit[wx * 3 + wz];
    }
    return window;
  }

  /* Publish the window's changed sections into the world as fresh nibble objects. */
  private void publish(LightWindow window, int chunk) {
    int cx = chunk / 3;
    int cz = chunk % 3;
    for (int c = 0; c < 9; c++) {
      if (!window.chunkPresent[c]) continue;
      // Maps the window slot back to its world chunk, the inverse of ArrayTerrain.worldChunk.
      int wc = (cx - 1 + c / 3) * 3 + (cz - 1 + c % 3);
      for (int s = 0; s < SECTIONS; s++) {
        int idx = c * SECTIONS + s;
        for (int layer = 0; layer < 2; layer++) {
          // A section is replaced only when the window stores it and reports a change on that
          // layer; others keep their old world data.
          if (window.stored(idx) && window.changed(layer, idx) != 0) {
            world[layer][wc][s] = new DataLayer(window.owned[layer][idx]);
          }
        }
      }
    }
  }

  private void lightChunk(int chunk) {
    // Set before window() so the chunk being lit already has sky enabled in its own window.
    lit[chunk] = true;
    LightWindow window = window(chunk);
    window.lightCentre(true, true);
    publish(window, chunk);
  }

  private void changeBlocks(int count, Random random) {
    // Each row is sized to count, since every change could land in one chunk. All edits reach the
    // arrays before any window runs, so each window sees its neighbours' changes too.
    int[][] cells = new int[9][count];
    int[] counts = new int[9];
    for (int i = 0; i < count; i++) {
      int chunk = random.nextInt(9);
      int x = (chunk / 3) * 16 + random.nextInt(16);
      int z = (chunk % 3) * 16 + random.nextInt(16);
      int y = 16 + random.nextInt(32);
      changeBlock(x, y, z, random);
      // Converts to window-local coordinates by subtracting the corner ((x>>4)-1)*16. For example,
      // x=37 is in chunk 2 with corner 16, giving 21, inside the centre slot's 16..31.
      cells[chunk][counts[chunk]++] = LightWindow.packCell(x - (((x >> 4) - 1) << 4),
                                                           y,
                                                           z - (((z >> 4) - 1) << 4));
    }
    for (int chunk = 0; chunk < 9; chunk++) {
      if (counts[chunk] == 0) continue;
      LightWindow window = window(chunk);
      window.checkBlocks(cells[chunk], counts[chunk], true);
      publish(window, chunk);
    }
  }

  /** Fills a cube, possibly spanning chunk borders, with solid or empty cells and rechecks the
      changed cells in each touched chunk's window. */
  private void cube(int x0, int y0, int z0, int size, boolean solid) {
    int[][] cells = new int[9][size * size * size];
    int[] counts = new int[9];
    for (int x = x0; x < x0 + size; x++) {
      for (int z = z0; z < z0 + size; z++) {
        for (int y = y0; y < y0 + size; y++) {
          if (solid) {
            place(x, y, z, 15, 0, true, 0);
          } else {
            place(x, y, z, 0, 0, true, 0);
            isBlock[index(x, y, z)] = false;
          }
          // Buckets each cell by the chunk that contains it, so a cube crossing a border rechecks
          // every touched chunk.
          int chunk = (x >> 4) * 3 + (z >> 4);
          cells[chunk][counts[chunk]++] = LightWindow.packCell(x - (((x >> 4) - 1) << 4),
                                                               y,
                                                               z - (((z >> 4) - 1) << 4));
        }
        // Recomputed per column after its y loop, once the column's cube cells are placed.
        lowest[z * WORLD + x] = computeLowest(x, z);
      }
    }
    for (int chunk = 0; chunk < 9; chunk++) {
      if (counts[chunk] == 0) continue;
      LightWindow window = window(chunk);
      window.checkBlocks(cells[chunk], counts[chunk], true);
      publish(window, chunk);
    }
  }

  private void changeBlock(int x, int y, int z, Random random) {
    int roll = random.nextInt(5);
    if (roll == 0) {
      place(x, y, z, 15, 0, true, 0); // opaque
    } else if (roll == 1) {
      place(x, y, z, 0, 1 + random.nextInt(15), true, 0); // emitter
    } else if (roll == 2) {
      place(x, y, z, 0, 0, false, random.nextInt(64)); // solid faces only
    } else if (roll == 3) {
      place(x, y, z, 1 + random.nextInt(3), 0, true, 0); // partial opacity
    } else {
      place(x, y, z, 0, 0, true, 0); // air
      isBlock[index(x, y, z)] = false;
    }
    lowest[z * WORLD + x] = computeLowest(x, z);
  }

  /** The sections whose stored data is compared: those with blocks in themselves or an
      immediate neighbour. */
  private final boolean[] storedGlobal = new boolean[9 * SECTIONS];

  /**
   * The first pass caches block presence per section. The second marks a section stored when any
   * section within one chunk in x and z and one section up or down has blocks. For corner chunk 0,
   * the neighbour chunks are 0, 1, 3 and 4.
   */
  private void deriveStoredGlobal() {
    boolean[] hasBlocks = new boolean[9 * SECTIONS];
    for (int c = 0; c < 9; c++) {
      for (int s = 0; s < SECTIONS; s++) hasBlocks[c * SECTIONS + s] = sectionHasBlocks(c, s);
    }
    for (int c = 0; c < 9; c++) {
      for (int s = 0; s < SECTIONS; s++) {
        boolean near = false;
        for (int nc = 0; nc < 9 && !near; nc++) {
          if (Math.abs(nc / 3 - c / 3) > 1 || Math.abs(nc % 3 - c % 3) > 1) continue;
          for (int ns = Math.max(0, s - 1); ns <= Math.min(SECTIONS - 1, s + 1); ns++) {
            if (hasBlocks[nc * SECTIONS + ns]) near = true;
          }
        }
        storedGlobal[c * SECTIONS + s] = near;
      }
    }
  }

  private boolean storedAt(int x, int y, int z) {
    // Cells outside the world or height count as unstored, so reference ignores neighbours past
    // the border.
    if (x < 0 || x >= WORLD || z < 0 || z >= WORLD || y < 0 || y >= HEIGHT) return false;
    return storedGlobal[((x >> 4) * 3 + (z >> 4)) * SECTIONS + (y >> 4)];
  }

  /** Best-path relaxation over the world's stored cells for one layer: the layer's sources
      (emission for block light, cells at or above the lowest sky source for sky light) spread to
      the six neighbours, losing the receiving cell's opacity and blocked by occluding faces
      unless both cells have empty shapes. Unstored neighbours are skipped. */
  private int[] reference(int layer) {
    // Values start at 0, and whole sweeps repeat until one changes nothing. Each cell takes the
    // higher of its own source and any neighbour's value less this cell's opacity. With opacity 2,
    // a neighbour at 12 offers 10.
    int[] value = new int[props.length];
    boolean changed = true;
    while (changed) {
      changed = false;
      for (int y = 0; y < HEIGHT; y++) {
        for (int z = 0; z < WORLD; z++) {
          for (int x = 0; x < WORLD; x++) {
            if (!storedAt(x, y, z)) continue;
            int cell = props[index(x, y, z)];
            int best = layer == LightWindow.BLOCK
                ? Terrain.emission(cell)
                : (y >= lowest[z * WORLD + x] ? 15 : 0);
            for (int d = 0; d < 6; d++) {
              int nx = x + LightWindow.DX[d];
              int ny = y + LightWindow.DY[d];
              int nz = z + LightWindow.DZ[d];
              if (!storedAt(nx, ny, nz)) continue;
              int candidate = value[index(nx, ny, nz)] - Terrain.opacity(cell);
              if (candidate <= best) continue;
              boolean fromEmpty = Terrain.emptyShape(props[index(nx, ny, nz)]);
              boolean toEmpty = Terrain.emptyShape(cell);
              // d points from this cell to the neighbour, so light arrives in direction d^1. Faces
              // are ignored only when both cells have empty shapes.
              if (!(fromEmpty && toEmpty)
                  && occludes(nx, ny, nz, x, y, z, d ^ 1)) continue;
              best = candidate;
            }
            if (best != value[index(x, y, z)]) {
              value[index(x, y, z)] = best;
              changed = true;
            }
          }
        }
      }
    }
    return value;
  }

  private int worldValue(int layer, int x, int y, int z) {
    DataLayer data = world[layer][(x >> 4) * 3 + (z >> 4)][y >> 4];
    return data == null ? 0 : data.m_62560_(x & 15, y & 15, z & 15);
  }

  private int compare(int layer, int[] expected) {
    int mismatches = 0;
    for (int y = 0; y < HEIGHT; y++) {
      for (int z = 0; z < WORLD; z++) {
        for (int x = 0; x < WORLD; x++) {
          if (!storedAt(x, y, z)) continue;
          if (worldValue(layer, x, y, z) != expected[index(x, y, z)]) {
            // All mismatches are counted, but only the first five are printed.
            if (mismatches < 5) {
              System.out.println("layer " + layer + " mismatch at " + x + "," + y + "," + z
                  + ": got " + worldValue(layer, x, y, z) + " expected " + expected[index(x, y, z)]);
            }
            mismatches++;
          }
        }
      }
    }
    return mismatches;
  }

  private int run(long seed) {
    Random random = new Random(seed);
    generate(random);
    deriveStoredGlobal();
    List<Integer> order = new ArrayList<>();
    for (int c = 0; c < 9; c++) order.add(c);
    // Chunks are lit in a seeded random order, so neighbours are sometimes lit before and
    // sometimes after each other.
    Collections.shuffle(order, random);
    for (int c : order) lightChunk(c);
    int mismatches = compare(LightWindow.BLOCK, reference(LightWindow.BLOCK))
        + compare(LightWindow.SKY, reference(LightWindow.SKY));
    for (int i = 0; i < 200; i++) {
      // Every tenth iteration changes 1 to 40 blocks; the others change one.
      changeBlocks(i % 10 == 9 ? 1 + random.nextInt(40) : 1, random);
      // At iterations 25, 75, 125 and 175, a cube of side 3 to 8 is filled, then emptied. It stays
      // within x and z 8..38, crossing the chunk borders at 16 and 32.
      if (i % 50 == 25) {
        int size = 3 + random.nextInt(6);
        int x0 = 8 + random.nextInt(32 - size);
        int z0 = 8 + random.nextInt(32 - size);
        int y0 = 16 + random.nextInt(32 - size);
        cube(x0, y0, z0, size, true);
        cube(x0, y0, z0, size, false);
      }
    }
    // The edits may change which sections have blocks, so the stored set is derived again before
    // comparing.
    deriveStoredGlobal();
    mismatches += compare(LightWindow.BLOCK, reference(LightWindow.BLOCK))
        + compare(LightWindow.SKY, reference(LightWindow.SKY));
    return mismatches;
  }

  /** Lights a flat world with one lamp, places an opaque block next to the lamp and counts the
      cells the check reads, after verifying the resulting block light. */
  private int readsToShadeNextToLight() {
    // The world is an opaque floor at y=16 with a lamp at (24,32,24) in centre chunk 4. Only the
    // block layer is compared afterwards.
    Arrays.fill(props, Terrain.EMPTY_SHAPE);
    for (int z = 0; z < WORLD; z++) {
      for (int x = 0; x < WORLD; x++) {
        place(x, 16, z, 15, 0, true, 0);
        lowest[z * WORLD + x] = computeLowest(x, z);
      }
    }
    place(24, 32, 24, 0, 15, true, 0);
    deriveStoredGlobal();
    for (int c = 0; c < 9; c++) lightChunk(c);
    place(25, 32, 24, 15, 0, true, 0);
    // The centre window's corner is 0,0, so world coordinates are passed to packCell unchanged.
    LightWindow window = window(4);
    // Reset here so only the recheck's reads are counted; main fails above 1500.
    cellReads = 0;
    window.checkBlocks(new int[] {LightWindow.packCell(25, 32, 24)}, 1, false);
    publish(window, 4);
    if (compare(LightWindow.BLOCK, reference(LightWindow.BLOCK)) != 0) {
      throw new AssertionError("shading next to a light gave wrong light");
    }
    return cellReads;
  }

  /** Lights a world with a floor and two lone blocks, drops the centre chunk's stored data in
      sections 2 to 4, then places a 16x16 roof over them and compares both layers. */
  private int floorOverSectionsWithoutData() {
    Arrays.fill(props, Terrain.EMPTY_SHAPE);
    for (int z = 0; z < WORLD; z++) {
      for (int x = 0; x < WORLD; x++) {
        for (int y = 16; y <= 20; y++) place(x, y, z, 15, 0, true, 0);
      }
    }
    // These blocks sit in section 4 of chunks 3 and 5, which makes sections 3 to 5 of centre chunk
    // 4 stored without blocks of their own.
    place(20, 72, 4, 15, 0, true, 0);
    place(20, 72, 44, 15, 0, true, 0);
    for (int z = 0; z < WORLD; z++) {
      for (int x = 0; x < WORLD; x++) lowest[z * WORLD + x] = computeLowest(x, z);
    }
    deriveStoredGlobal();
    for (int c = 0; c < 9; c++) lightChunk(c);
    // Drop both layers' data of the centre chunk's sections 2 to 4.
    for (int s = 2; s <= 4; s++) {
      world[LightWindow.BLOCK][4][s] = null;
      world[LightWindow.SKY][4][s] = null;
    }
    // Place an opaque roof over the whole centre chunk at y 64.
    int[] cells = new int[16 * 16];
    int count = 0;
    for (int x = 16; x < 32; x++) {
      for (int z = 16; z < 32; z++) {
        // y=64 is the bottom of section 4, whose data was just dropped.
        place(x, 64, z, 15, 0, true, 0);
        lowest[z * WORLD + x] = computeLowest(x, z);
        cells[count++] = LightWindow.packCell(x, 64, z);
      }
    }
    deriveStoredGlobal();
    LightWindow window = window(4);
    window.checkBlocks(cells, count, true);
    publish(window, 4);
    return compare(LightWindow.SKY, reference(LightWindow.SKY))
        + compare(LightWindow.BLOCK, reference(LightWindow.BLOCK));
  }

  public static void main(String[] args) {
    // Each scenario gets a fresh instance because it resets only props, while faces, isBlock,
    // world and lit must start zeroed.
    int floorMismatches = new LightWindowCheck().floorOverSectionsWithoutData();
    if (floorMismatches != 0) {
      throw new AssertionError("a floor over open sky left " + floorMismatches
          + " wrong sky light cells below it");
    }
    int reads = new LightWindowCheck().readsToShadeNextToLight();
    System.out.println("shading next to a light read " + reads + " cells");
    if (reads > 1500) {
      throw new AssertionError("placing a block next to a light darkened far more than it "
          + "shaded: " + reads + " cell reads");
    }
    if (LightWindow.neighbourMask(0b11101110111) != 0b10000000000000
        || LightWindow.neighbourMask(0) != 0b11011000011011
        || Integer.bitCount(LightWindow.neighbourMask(4095)) != 8) {
      throw new AssertionError("neighbour mask");
    }
    int failures = 0;
    // Seeds 1 to 20 each run on a fresh instance. Failing seeds are reported one by one, and the
    // error is thrown only after all of them run.
    for (long seed = 1; seed <= 20; seed++) {
      int mismatches = new LightWindowCheck().run(seed);
      if (mismatches != 0) {
        System.out.println("seed " + seed + ": " + mismatches + " mismatches");
        failures++;
      }
    }
    if (failures != 0) throw new AssertionError(failures + " seeds failed");
    System.out.println("light window check passed");
  }
}

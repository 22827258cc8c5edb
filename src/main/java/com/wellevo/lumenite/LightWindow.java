package com.wellevo.lumenite;

import java.util.Arrays;

import net.minecraft.world.level.chunk.DataLayer;

/**
 * The light engine core. Operates on a {@link #SIZE}x{@link #SIZE} block window of 3x3 chunks, centred on
 * chunk slot {@link #CENTER}, for the full height of {@code sectionCount} sections. Light values are kept
 * per layer ({@link #BLOCK}, {@link #SKY}) as nibble arrays, copied lazily from the {@link Terrain}'s base
 * data on first write. Changes are spread by level-bucketed decrease and increase queues.
 */
final class LightWindow {
    /**
     * Layer indices into the first dimension of owned, baseData, baseFill and baseLoaded.
     */
    static final int BLOCK = 0;
    static final int SKY = 1;

    /** Window edge length in blocks: three chunks. */
    static final int SIZE = 48;
    /** Chunk slot of the core chunk within the window. */
    static final int CENTER = 4;

    Terrain terrain;
    /** Height in sections. */
    final int sectionCount;
    final int height;

    /** Chunk slots in the window that are present in the {@link Terrain}. Slot layout: {@link #chunkSlot}. */
    final boolean[] chunkPresent = new boolean[9];
    /** Chunk slots whose sky layer is lit. */
    final boolean[] skyEnabled = new boolean[9];

    long received;

    /** Per section: 0 = not yet derived, 1 = not stored, 2 = stored. */
    private final byte[] storedState;

    /** Per layer and section: has the base data been read from the {@link Terrain}? */
    private final boolean[][] baseLoaded;
    /** When {@link #baseLoaded}: the base section data, or null if it is uniform ({@link #baseFill}). */
    private final byte[][][] baseData;
    /** Uniform base value, or -1 if there is no base data. */
    private final byte[][] baseFill;

    /** Per layer and section: the window's own copy of the light data, null while it still matches the base. */
    final byte[][][] owned;

    /**
     * Sixteen buckets, one per level 0..15, each starting at 64 entries.
     */
    private final long[][] decreases = new long[16][64];
    private final int[] decreaseCounts = new int[16];
    private final long[][] increases = new long[16][64];
    private final int[] increaseCounts = new int[16];

    /** One bit per window column, marking columns already updated in {@link #checkBlocks}. */
    private final long[] seenColumns = new long[36];

    /** The layer the queues currently operate on. */
    private int layer;

    static final int[] DX = {0, 0, 0, 0, -1, 1};
    static final int[] DY = {-1, 1, 0, 0, 0, 0};
    static final int[] DZ = {0, 0, -1, 1, 0, 0};

    // Direction indices double as flag shifts: a queue entry carries its directions of travel in bits 4..9,
    // above the level in the low nibble.
    static final int DOWN = 0, UP = 1, NORTH = 2, SOUTH = 3, WEST = 4, EAST = 5;
    /**
     * Six bits, 4..9, one per direction index.
     */
    private static final long ALL_DIRECTIONS = 0b111111L << 4;
    private static final long FROM_EMPTY_SHAPE = 1L << 10;
    private static final long FROM_EMISSION = 1L << 11;
    /** The entry's cell is darkened only if its level is no longer supported by its neighbours. */
    private static final long CHECK_SUPPORT = 1L << 12;
    /** Block-light decreases carrying this darken their neighbours directly instead of checking support. */
    private static final long DARKEN_ALL = 1L << 13;
    /** A level-1 decrease in all directions: every lit neighbour re-spreads its light toward the cell. */
    private static final long PULL_IN = ALL_DIRECTIONS | 1;

    /** Mask with all 27 neighbour sections set, see {@link #neighbourMask}. */
    static final int ALL_NEIGHBOURS = 134217727;

    /**
     * All per-section arrays use the slot layout: 9 chunk slots times sectionCount.
     */
    LightWindow(Terrain terrain, int sectionCount) {
        this.terrain = terrain;
        this.sectionCount = sectionCount;
        this.height = sectionCount * 16;
        int sectionSlots = 9 * sectionCount;
        storedState = new byte[sectionSlots];
        baseLoaded = new boolean[2][sectionSlots];
        baseData = new byte[2][sectionSlots][];
        baseFill = new byte[2][sectionSlots];
        owned = new byte[2][sectionSlots][];
    }

    void attach(Terrain terrain) {
        this.terrain = terrain;
    }

    /** Clears all per-chunk state for pooling; terrain and arrays are dropped for GC. */
    void release() {
        // Arrays keep their sizes, including grown queue buckets. seenColumns is not cleared here
        // because checkBlocks clears it before use.
        terrain = null;
        received = 0;
        layer = 0;
        Arrays.fill(chunkPresent, false);
        Arrays.fill(skyEnabled, false);
        Arrays.fill(storedState, (byte) 0);
        for (int l = 0; l <= 1; l++) {
            Arrays.fill(baseLoaded[l], false);
            Arrays.fill(baseData[l], null);
            Arrays.fill(baseFill[l], (byte) 0);
            Arrays.fill(owned[l], null);
        }
        Arrays.fill(decreaseCounts, 0);
        Arrays.fill(increaseCounts, 0);
    }

    // ---- storage ----

    /** The chunk slot (0..8) of a window-local block column. */
    static int chunkSlot(int x, int z) {
        // Each coordinate 0..47 maps to a chunk index 0..2. The core chunk, with x and z in
        // 16..31, is slot 1 * 3 + 1 = 4, which is CENTER.
        return (x >> 4) * 3 + (z >> 4);
    }

    /** The section slot of a window-local block. */
    int slot(int x, int y, int z) {
        // The sections of one chunk slot are contiguous: slot c covers indices c * sectionCount up
        // to c * sectionCount + sectionCount - 1.
        return chunkSlot(x, z) * sectionCount + (y >> 4);
    }

    /** Loads the section's base data once and reports whether there is any. */
    private boolean hasBase(int layer, int idx) {
        if (!baseLoaded[layer][idx]) {
            baseLoaded[layer][idx] = true;
            int c = idx / sectionCount;
            DataLayer b = chunkPresent[c] ? terrain.baseLayer(layer, c, idx % sectionCount) : null;
            if (b == null) {
                // -1 marks no base data; fill values 0..15 stay non-negative.
                baseFill[layer][idx] = -1;
            } else if (b.m_280098_()) {
                baseFill[layer][idx] = (byte) b.m_62560_(0, 0, 0);
            } else {
                baseData[layer][idx] = b.m_7877_();
            }
        }
        return baseData[layer][idx] != null || baseFill[layer][idx] >= 0;
    }

    /** The mask of neighbour sections (see {@link #neighbourMask}) touched by cells whose value differs from
     * the base data. A section without base data counts as changed everywhere. */
    int changed(int layer, int idx) {
        byte[] o = owned[layer][idx];
        if (o == null) {
            return 0;
        }
        if (!hasBase(layer, idx)) {
            return ALL_NEIGHBOURS;
        }
        byte[] base = baseData[layer][idx];
        int fill = baseFill[layer][idx];
        // The fill nibble is copied into both halves of a byte, so two cells are compared at a
        // time; e.g. fill 7 gives 0x77.
        byte fillByte = (byte) (fill | fill << 4);
        int mask = 0;
        for (int i = 0; i < 2048; i++) {
            // Each byte holds two cells: the low nibble is the even cell 2i, the high nibble the
            // odd cell 2i + 1.
            int diff = (o[i] ^ (base == null ? fillByte : base[i])) & 0xFF;
            if (diff == 0) {
                continue;
            }
            if ((diff & 0x0F) != 0) {
                mask |= neighbourMask(i << 1);
            }
            if ((diff & 0xF0) != 0) {
                mask |= neighbourMask(i << 1 | 1);
            }
        }
        return mask;
    }

    /** The 3x3x3 neighbour section indices {@code (dx+1)*9+(dy+1)*3+(dz+1)} a cell can affect: its own section,
     * plus the ones it borders. */
    static int neighbourMask(int cell) {
        int x = cell & 15, z = (cell >> 4) & 15, y = cell >> 8;
        int mask = 0;
        for (int dx = (x == 0 ? -1 : 0); dx <= (x == 15 ? 1 : 0); dx++)
            for (int dy = (y == 0 ? -1 : 0); dy <= (y == 15 ? 1 : 0); dy++)
                for (int dz = (z == 0 ? -1 : 0); dz <= (z == 15 ? 1 : 0); dz++) {
                    // Bit 13 is the cell's own section. Example: x = 0, y = 5, z = 15 borders the
                    // -x and +z sections, giving bits 4, 5, 13 and 14.
                    mask |= 1 << ((dx + 1) * 9 + (dy + 1) * 3 + dz + 1);
                }
        return mask;
    }

    /** Does the section hold light in the window? Derived lazily by {@link #deriveStored} and cached. */
    boolean stored(int idx) {
        byte state = storedState[idx];
        if (state == 0) {
            // The result is cached as 1 or 2. 0 is kept for "not yet derived", which release()
            // restores.
            state = (byte) (deriveStored(idx) ? 2 : 1);
            storedState[idx] = state;
        }
        return state == 2;
    }

    /** A section is stored if it has base data in either layer, or if any present section next to it
     * (including diagonals) has blocks. */
    private boolean deriveStored(int idx) {
        int c = idx / sectionCount;
        if (!chunkPresent[c]) {
            return false;
        }
        int s = idx % sectionCount;
        // Both layers' base data is loaded as a side effect.
        if (hasBase(BLOCK, idx) || hasBase(SKY, idx)) {
            return true;
        }
        int cx = c / 3;
        int cz = c % 3;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int nx = cx + dx;
                int nz = cz + dz;
                if (nx < 0 || nx > 2 || nz < 0 || nz > 2) {
                    continue;
                }
                int nc = nx * 3 + nz;
                if (!chunkPresent[nc]) {
                    continue;
                }
                for (int dy = -1; dy <= 1; dy++) {
                    int ns = s + dy;
                    if (ns >= 0 && ns < sectionCount) {
                        if (terrain.sectionHasBlocks(nc, ns)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** Is the cell inside the window and its section stored? */
    boolean stored(int x, int y, int z) {
        return inside(x, y, z) && stored(slot(x, y, z));
    }

    int get(int layer, int x, int y, int z) {
        return getAt(layer, slot(x, y, z), (y & 15) << 8 | (z & 15) << 4 | (x & 15));
    }

    /** {@link #get} with the section slot and cell index already known. Unstored sections read as 0. */
    private int getAt(int layer, int idx, int cell) {
        byte[] o = owned[layer][idx];
        if (o == null) {
            if (hasBase(layer, idx)) {
                o = baseData[layer][idx];
                if (o == null) {
                    // uniform base section: read the fill value without copying
                    return baseFill[layer][idx];
                }
            } else if (!stored(idx)) {
                return 0;
            } else {
                o = materialize(layer, idx);
            }
        }
        // Example: cell 5 lies in byte 2, in the high nibble, so the shift is 4.
        return o[cell >> 1] >> ((cell & 1) << 2) & 0xF;
    }

    void set(int layer, int x, int y, int z, int value) {
        setAt(layer, slot(x, y, z), (y & 15) << 8 | (z & 15) << 4 | (x & 15), value);
    }

    private void setAt(int layer, int idx, int cell, int value) {
        byte[] o = owned[layer][idx];
        if (o == null) {
            o = materialize(layer, idx);
        }
        int shift = (cell & 1) << 2;
        // The value must be 0..15; a larger one would spill into the other cell's nibble.
        o[cell >> 1] = (byte) ((o[cell >> 1] & ~(0xF << shift)) | value << shift);
    }

    private static int cellIndex(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }

    private boolean inside(int x, int y, int z) {
        return x >= 0 && x < SIZE && z >= 0 && z < SIZE && y >= 0 && y < height;
    }

    /** Creates the window's own copy of a section. Without base data, a sky section copies the bottom layer
     * of the first stored section above it (full sky if there is none), and everything else starts dark;
     * the invented values are recorded as the section's base. */
    private byte[] materialize(int layer, int idx) {
        byte[] o;
        if (hasBase(layer, idx)) {
            byte[] shared = baseData[layer][idx];
            if (shared != null) {
                // The base data is cloned so the base keeps its values and changed() can compare
                // against it.
                o = shared.clone();
            } else {
                o = new byte[2048];
                int fill = baseFill[layer][idx];
                Arrays.fill(o, (byte) (fill | fill << 4));
            }
        } else {
            o = new byte[2048];
            int c = idx / sectionCount;
            int s = idx % sectionCount;
            if (layer == SKY && skyEnabled[c]) {
                int above = -1;
                for (int t = s + 1; t < sectionCount; t++) {
                    if (stored(c * sectionCount + t)) {
                        above = t;
                        break;
                    }
                }
                if (above < 0) {
                    // -1 is 0xFF, which puts every cell at 15.
                    Arrays.fill(o, (byte) -1);
                    baseFill[layer][idx] = 15;
                } else {
                    int aboveIdx = c * sectionCount + above;
                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            // This reads the bottom layer (y = 0) of the section above. If that
                            // section has no base yet, it is invented first, which searches
                            // further up, so the recursion only moves upward and ends at the top
                            // section.
                            int v = originalValue(SKY, aboveIdx, z << 4 | x);
                            for (int y = 0; y < 16; y++) {
                                int cell = y << 8 | z << 4 | x;
                                o[cell >> 1] |= (byte) (v << ((cell & 1) << 2));
                            }
                        }
                    }
                    // The invented values are kept as a separate base copy, so later writes to the
                    // owned array leave it unchanged and changed() reports only cells that differ
                    // from what was invented.
                    baseData[layer][idx] = o.clone();
                }
            } else {
                // Every branch leaves hasBase true from here on. So a section is invented at most
                // once per layer, and originalValue can read the base right after calling this.
                baseFill[layer][idx] = 0;
            }
        }
        owned[layer][idx] = o;
        return o;
    }

    /** The base value of a cell, inventing the section's base first if it has none. */
    private int originalValue(int layer, int idx, int cell) {
        if (!hasBase(layer, idx)) {
            materialize(layer, idx);
        }
        byte[] base = baseData[layer][idx];
        return base == null ? baseFill[layer][idx] : base[cell >> 1] >> ((cell & 1) << 2) & 0xF;
    }

    // ---- queue entry layout ----
    //
    // bits  0..3   level
    // bits  4..9   directions DOWN..EAST
    // bit   10     FROM_EMPTY_SHAPE
    // bit   11     FROM_EMISSION
    // bit   12     CHECK_SUPPORT
    // bit   13     DARKEN_ALL
    // bits 16..    packed cell: x | z << 6 | y << 12

    private static long entry(int x, int y, int z, long flags) {
        // x and z take 6 bits each (0..63 covers the 48-block window) and y the bits above. The
        // cell sits above bit 16, clear of the flag bits 0..13, so (int) (e >>> 16) recovers it.
        return (((long) (x | z << 6 | y << 12)) << 16) | flags;
    }

    private static long allDirections(int level) {
        return ALL_DIRECTIONS | level;
    }

    /** All directions except {@code direction}, usually the one back toward the source. */
    private static long skipOneDirection(int level, boolean fromEmpty, int direction) {
        return (ALL_DIRECTIONS & ~(1L << (4 + direction))) | level | (fromEmpty ? FROM_EMPTY_SHAPE : 0);
    }

    private static long onlyOneDirection(int level, int direction) {
        return (1L << (4 + direction)) | level;
    }

    /** Seed for a light source: sets the cell to its emission before spreading in all directions. */
    private static long fromEmission(int level, boolean empty) {
        return ALL_DIRECTIONS | FROM_EMISSION | level | (empty ? FROM_EMPTY_SHAPE : 0);
    }

    private static boolean hasDirection(long flags, int direction) {
        return (flags & (1L << (4 + direction))) != 0;
    }

    // ---- queues ----

    // Each queue is bucketed by level and drained from 15 down.

    private void enqueueIncrease(int x, int y, int z, long flags) {
        push(increases, increaseCounts, flags, entry(x, y, z, flags));
    }

    private void enqueueDecrease(int x, int y, int z, long flags) {
        push(decreases, decreaseCounts, flags, entry(x, y, z, flags));
    }

    private static void push(long[][] buckets, int[] counts, long flags, long entry) {
        // The bucket is chosen by the level nibble of the flags. A full bucket doubles in size,
        // starting from 64 entries.
        int level = (int) (flags & 15);
        int count = counts[level];
        if (count == buckets[level].length) {
            buckets[level] = Arrays.copyOf(buckets[level], count * 2);
        }
        buckets[level][count] = entry;
        counts[level] = count + 1;
    }

    /** Drains all decreases first, then all increases, for the given layer. */
    void runQueues(int layer) {
        this.layer = layer;
        for (int level = 15; level >= 0; level--) {
            // The count is re-read on every pass, so entries pushed into the bucket being drained
            // are still handled. Entries pushed into lower buckets run when their turn comes.
            for (int i = 0; i < decreaseCounts[level]; i++) {
                long e = decreases[level][i];
                int p = (int) (e >>> 16);
                int x = p & 63, y = p >> 12, z = (p >> 6) & 63;
                // A CHECK_SUPPORT entry spreads its darkening only if darkenUnsupported actually
                // darkened the cell.
                if ((e & CHECK_SUPPORT) == 0 || darkenUnsupported(x, y, z, e)) {
                    propagateDecrease(x, y, z, e);
                }
            }
            decreaseCounts[level] = 0;
        }
        // Increases start only after every decrease of the layer has settled, so they spread from
        // the final darkened values.
        for (int level = 15; level >= 0; level--) {
            for (int i = 0; i < increaseCounts[level]; i++) {
                increaseFrom(increases[level][i]);
            }
            increaseCounts[level] = 0;
        }
    }

    private void increaseFrom(long e) {
        int p = (int) (e >>> 16);
        int x = p & 63, y = p >> 12, z = (p >> 6) & 63;
        int level = (int) (e & 15);
        int current = get(layer, x, y, z);
        if ((e & FROM_EMISSION) != 0 && current < level) {
            set(layer, x, y, z, current = level);
        }
        // Entries whose cell no longer holds their level are dropped, whether the cell was
        // darkened or raised after queuing.
        if (current == level) {
            propagateIncrease(x, y, z, e, level);
        }
    }

    /** Spreads the level into the neighbours in the flagged directions, where opacity and occlusion allow,
     * and queues their onward propagation. */
    private void propagateIncrease(int x, int y, int z, long e, int level) {
        int fromCell = -1; // read lazily
        // The gap is computed once for the source cell. It is non-zero only for sky light in a
        // section's bottom layer on a chunk border.
        int gap = layer == SKY ? gapBelowIfAtBorder(x, y, z) : 0;
        for (int d = 0; d < 6; d++) {
            if (hasDirection(e, d)) {
                int nx = x + DX[d], ny = y + DY[d], nz = z + DZ[d];
                if (inside(nx, ny, nz)) {
                    int idx = slot(nx, ny, nz);
                    if (stored(idx)) {
                        int cellIndex = cellIndex(nx, ny, nz);
                        int current = getAt(layer, idx, cellIndex);
                        // This skip means a difference of one level never raises a neighbour;
                        // exchangeColumn relies on the same threshold.
                        if (level - 1 > current) {
                            int cell = terrain.cell(nx, ny, nz);
                            int target = level - Terrain.opacity(cell);
                            if (target > current) {
                                boolean toEmpty = Terrain.emptyShape(cell);
                                boolean fromEmpty = (e & FROM_EMPTY_SHAPE) != 0;
                                if (!fromEmpty) {
                                    if (fromCell < 0) {
                                        fromCell = terrain.cell(x, y, z);
                                    }
                                    fromEmpty = Terrain.emptyShape(fromCell);
                                }
                                if ((fromEmpty && toEmpty) || !terrain.occludes(x, y, z, fromEmpty, nx, ny, nz, toEmpty, d)) {
                                    setAt(layer, idx, cellIndex, target);
                                    // A target of 1 is not queued, since 1 - 1 = 0 cannot exceed
                                    // any neighbour's value.
                                    if (target > 1) {
                                        // d ^ 1 is the opposite direction (DOWN/UP, NORTH/SOUTH,
                                        // WEST/EAST), so the new entry does not spread back into
                                        // the cell it came from.
                                        enqueueIncrease(nx, ny, nz, skipOneDirection(target, toEmpty, d ^ 1));
                                    }
                                    if (gap != 0) {
                                        spillIntoGap(nx, ny, nz, d, target, true, gap);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /** Darkens the neighbours in the flagged directions that may have drawn their light from this cell. */
    private void propagateDecrease(int x, int y, int z, long e) {
        int level = (int) (e & 15);
        int gap = layer == SKY ? gapBelowIfAtBorder(x, y, z) : 0;
        for (int d = 0; d < 6; d++) {
            if (hasDirection(e, d)) {
                int nx = x + DX[d], ny = y + DY[d], nz = z + DZ[d];
                if (inside(nx, ny, nz)) {
                    int idx = slot(nx, ny, nz);
                    if (stored(idx)) {
                        int cellIndex = cellIndex(nx, ny, nz);
                        int current = getAt(layer, idx, cellIndex);
                        if (current != 0) {
                            // The neighbour holds at least this cell's old level, so it was not
                            // lit from here.
                            if (current > level - 1) {
                                // not lit by this cell: spread its light back toward it
                                enqueueIncrease(nx, ny, nz, onlyOneDirection(current, d ^ 1));
                            } else if (layer == BLOCK && (e & DARKEN_ALL) == 0) {
                                // block light: darken only if the neighbour has lost its support
                                enqueueDecrease(nx, ny, nz, skipOneDirection(current, false, d ^ 1) | CHECK_SUPPORT);
                            } else {
                                // The neighbour is darkened outright. A block-light emitter is
                                // re-seeded from its own emission, and the darkening continues
                                // past it only if its emission is below the value it held.
                                setAt(layer, idx, cellIndex, 0);
                                if (layer == BLOCK) {
                                    int cell = terrain.cell(nx, ny, nz);
                                    int emission = Terrain.emission(cell);
                                    if (emission < current) {
                                        enqueueDecrease(nx, ny, nz, skipOneDirection(current, false, d ^ 1) | DARKEN_ALL);
                                    }
                                    if (emission > 0) {
                                        enqueueIncrease(nx, ny, nz, fromEmission(emission, Terrain.emptyShape(cell)));
                                    }
                                } else {
                                    // Sky darkening always continues onward, and it is carried
                                    // into the gap below when it crosses a chunk border.
                                    enqueueDecrease(nx, ny, nz, skipOneDirection(current, false, d ^ 1));
                                    if (gap != 0) {
                                        spillIntoGap(nx, ny, nz, d, current, false, gap);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /** For a {@link #CHECK_SUPPORT} block-light decrease: returns true (and darkens the cell) only if the cell
     * still holds the entry's level and its neighbours no longer support it. A still supported cell is
     * re-spread into the directions the decrease would have taken. */
    private boolean darkenUnsupported(int x, int y, int z, long e) {
        int level = (int) (e & 15);
        // This skips entries whose cell has changed since queuing, e.g. one already darkened or
        // raised.
        if (get(BLOCK, x, y, z) != level) {
            return false;
        }
        int cell = terrain.cell(x, y, z);
        int emission = Terrain.emission(cell);
        if (supportedLevel(BLOCK, x, y, z, cell, emission) >= level) {
            // This keeps only the directions absent from the entry. An entry queued by
            // propagateDecrease skipped d ^ 1, so only that direction is left: the still supported
            // cell re-lights the darkened cell it borders, not its other neighbours.
            enqueueIncrease(x, y, z, (ALL_DIRECTIONS & ~e) | level);
            return false;
        }
        set(BLOCK, x, y, z, 0);
        if (emission > 0) {
            enqueueIncrease(x, y, z, fromEmission(emission, Terrain.emptyShape(cell)));
        }
        // Returning true lets runQueues spread the darkening in the entry's directions.
        return true;
    }

    /** Does any stored neighbour hold more block light than {@code level}? */
    private boolean brighterNeighbour(int x, int y, int z, int level) {
        for (int d = 0; d < 6; d++) {
            int nx = x + DX[d], ny = y + DY[d], nz = z + DZ[d];
            if (stored(nx, ny, nz) && get(BLOCK, nx, ny, nz) > level) {
                return true;
            }
        }
        return false;
    }

    /** For a cell at the bottom layer of a section and on a chunk's horizontal border: the number of unstored
     * sections directly below it in its column. Otherwise 0. */
    private int gapBelowIfAtBorder(int x, int y, int z) {
        if ((y & 15) != 0) {
            return 0;
        }
        int rx = x & 15, rz = z & 15;
        if (rx != 0 && rx != 15 && rz != 0 && rz != 15) {
            return 0;
        }
        int column = chunkSlot(x, z) * sectionCount;
        int s = y >> 4;
        int gap = 0;
        // This counts consecutive unstored sections below. Example: a cell in section 5, with
        // sections 4 and 3 unstored and 2 stored, gives 2.
        while (s - gap - 1 >= 0 && !stored(column + s - gap - 1)) {
            gap++;
        }
        return gap;
    }

    /** After sky light crossed horizontally into another chunk, carries the change into the stored sections
     * of the target column below it, over the height of the source column's gap. */
    private void spillIntoGap(int x, int y, int z, int direction, int level, boolean increase, int gap) {
        // DOWN and UP are 0 and 1, the only indices below NORTH.
        if (direction < NORTH) {
            return; // vertical moves never cross into another chunk
        }
        int px = x - DX[direction], pz = z - DZ[direction];
        // Both cells are in the same chunk, so there is nothing to carry.
        if (px >> 4 == x >> 4 && pz >> 4 == z >> 4) {
            return;
        }
        int column = chunkSlot(x, z) * sectionCount;
        int top = (y >> 4) - 1;
        // This covers the gap height below the target cell's section; e.g. y = 80 (section 5) with
        // gap 2 visits sections 4 and 3. Unstored sections are skipped, and each stored one has
        // all 16 cells of the column set and queued.
        for (int s = top; s > top - gap && s >= 0; s--) {
            if (stored(column + s)) {
                for (int i = 15; i >= 0; i--) {
                    int cy = (s << 4) + i;
                    if (increase) {
                        set(SKY, x, cy, z, level);
                        if (level > 1) {
                            enqueueIncrease(x, cy, z, skipOneDirection(level, true, direction ^ 1));
                        }
                    } else {
                        set(SKY, x, cy, z, 0);
                        enqueueDecrease(x, cy, z, skipOneDirection(level, false, direction ^ 1));
                    }
                }
            }
        }
    }

    // ---- sky sources ----

    private boolean skySource(int x, int y, int z) {
        return skyEnabled[chunkSlot(x, z)] && y >= terrain.lowestSkySource(x, z);
    }

    /** The lowest sky source of a column, or {@link Integer#MIN_VALUE} outside the window. */
    private int neighbourLowestSkySource(int x, int z) {
        // Integer.MIN_VALUE makes y < value false for every y, so no sideways flag points out of
        // the window, and Math.max over neighbours ignores missing ones.
        return x >= 0 && x < SIZE && z >= 0 && z < SIZE ? terrain.lowestSkySource(x, z) : Integer.MIN_VALUE;
    }

    /** Flags for a sky source cell at level 15: down from the lowest source, and sideways into neighbour
     * columns whose sources start higher. */
    private long skySourceDirections(int x, int y, int z, int lowest) {
        // This is level 15 with no direction bits; recheck compares the result against 15 to see
        // whether any direction was added.
        long flags = 15;
        // Only the lowest source spreads down, because every source above it sits on another
        // source.
        if (y == lowest) {
            flags |= 1L << (4 + DOWN);
        }
        // The neighbour's cell at this height lies below that column's sources, so it can take
        // light sideways from here.
        if (y < neighbourLowestSkySource(x, z - 1)) {
            flags |= 1L << (4 + NORTH);
        }
        if (y < neighbourLowestSkySource(x, z + 1)) {
            flags |= 1L << (4 + SOUTH);
        }
        if (y < neighbourLowestSkySource(x - 1, z)) {
            flags |= 1L << (4 + WEST);
        }
        if (y < neighbourLowestSkySource(x + 1, z)) {
            flags |= 1L << (4 + EAST);
        }
        return flags;
    }

    /** Sets the sky sources of a chunk to 15, section by section from the top, until a section holds the
     * lowest source of every column, and queues the sources that can spread. */
    void seedSkyColumns(int chunkSlot) {
        int x0 = (chunkSlot / 3) << 4, z0 = (chunkSlot % 3) << 4;
        // The walk goes top down and stops after the first stored section in which no column has
        // sources below its bottom. Unstored sections are skipped without ending the walk.
        for (int s = sectionCount - 1; s >= 0; s--) {
            if (!stored(chunkSlot * sectionCount + s)) {
                continue;
            }
            int bottom = s << 4, top = bottom + 15;
            boolean continues = false;
            for (int z = z0; z < z0 + 16; z++) {
                for (int x = x0; x < x0 + 16; x++) {
                    int lowest = terrain.lowestSkySource(x, z);
                    if (lowest > top) {
                        continue;
                    }
                    int highestNeighbour = Math.max(Math.max(neighbourLowestSkySource(x, z - 1), neighbourLowestSkySource(x, z + 1)),
                            Math.max(neighbourLowestSkySource(x - 1, z), neighbourLowestSkySource(x + 1, z)));
                    for (int y = top; y >= Math.max(bottom, lowest); y--) {
                        set(SKY, x, y, z, 15);
                        // Other source cells would get no direction bits, so they are set to 15
                        // but not queued.
                        if (y == lowest || y < highestNeighbour) {
                            enqueueIncrease(x, y, z, skySourceDirections(x, y, z, lowest));
                        }
                    }
                    if (lowest < bottom) {
                        continues = true;
                    }
                }
            }
            if (!continues) {
                break;
            }
        }
    }

    /** Queues every light-emitting block of a chunk's stored sections. */
    void seedEmitters(int chunkSlot) {
        int x0 = (chunkSlot / 3) << 4, z0 = (chunkSlot % 3) << 4;
        // The lowest and highest sections are never scanned.
        for (int s = 1; s < sectionCount - 1; s++) {
            if (!stored(chunkSlot * sectionCount + s) || !terrain.sectionMayEmit(chunkSlot, s - 1)) {
                continue;
            }
            for (int y = s << 4, y1 = y + 16; y < y1; y++) {
                for (int z = z0; z < z0 + 16; z++) {
                    for (int x = x0; x < x0 + 16; x++) {
                        int cell = terrain.cell(x, y, z);
                        int emission = Terrain.emission(cell);
                        if (emission != 0) {
                            enqueueIncrease(x, y, z, fromEmission(emission, Terrain.emptyShape(cell)));
                        }
                    }
                }
            }
        }
    }

    // ---- chunk edge exchange ----

    /**
     * Compares the light on both sides of the core chunk's four edges and queues a one-directional increase
     * from the brighter side where it is more than one level brighter. With {@code intoNeighbours} false,
     * only light flowing into the core chunk is queued.
     */
    void exchangeEdges(int layer, boolean intoNeighbours) {
        for (int i = 16; i < 32; i++) {
            exchangeColumn(layer, 15, i, EAST, intoNeighbours);
            exchangeColumn(layer, 32, i, WEST, intoNeighbours);
            exchangeColumn(layer, i, 15, SOUTH, intoNeighbours);
            exchangeColumn(layer, i, 32, NORTH, intoNeighbours);
        }
    }

    private void exchangeColumn(int layer, int x, int z, int direction, boolean intoNeighbour) {
        // The outer column steps one block in the given direction into the core chunk: x = 15 with
        // EAST reaches 16, and x = 32 with WEST reaches 31.
        int cx = x + DX[direction], cz = z + DZ[direction]; // the core column
        int outerColumn = chunkSlot(x, z) * sectionCount, innerColumn = chunkSlot(cx, cz) * sectionCount;
        int outerCell = ((z & 15) << 4) | (x & 15), innerCell = ((cz & 15) << 4) | (cx & 15);
        for (int s = 0; s < sectionCount; s++) {
            // A section is skipped unless it is stored on both sides of the edge.
            if (!stored(outerColumn + s) || !stored(innerColumn + s)) {
                continue;
            }
            for (int yy = 0; yy < 16; yy++) {
                int outer = getAt(layer, outerColumn + s, (yy << 8) | outerCell);
                int inner = getAt(layer, innerColumn + s, (yy << 8) | innerCell);
                // A difference of exactly one level is left alone, because propagateIncrease only
                // raises cells below level - 1. The entry starts on the brighter cell at that
                // cell's own level, so increaseFrom accepts it.
                if (inner < outer - 1) {
                    enqueueIncrease(x, s << 4 | yy, z, onlyOneDirection(outer, direction));
                } else if (intoNeighbour && outer < inner - 1) {
                    enqueueIncrease(cx, s << 4 | yy, cz, onlyOneDirection(inner, direction ^ 1));
                }
            }
        }
    }

    /** Runs {@link #recheck} over the lit cells of the core chunk's border columns. */
    void recheckStaleEdges(int layer) {
        for (int i = 16; i < 32; i++) {
            recheckLitColumn(layer, 16, i);
            recheckLitColumn(layer, 31, i);
            recheckLitColumn(layer, i, 16);
            recheckLitColumn(layer, i, 31);
        }
    }

    private void recheckLitColumn(int layer, int x, int z) {
        int column = chunkSlot(x, z) * sectionCount, cell = ((z & 15) << 4) | (x & 15);
        // Integer.MAX_VALUE admits every height, which covers block light and chunks without sky.
        int lowest = layer == SKY && skyEnabled[chunkSlot(x, z)] ? terrain.lowestSkySource(x, z) : Integer.MAX_VALUE;
        for (int s = 0; s < sectionCount; s++) {
            if (!stored(column + s)) {
                continue;
            }
            for (int yy = 0; yy < 16; yy++) {
                int y = s << 4 | yy;
                // sky sources are skipped: they are 15 by construction
                if (y < lowest && getAt(layer, column + s, (yy << 8) | cell) > 0) {
                    recheck(layer, x, y, z);
                }
            }
        }
    }

    /**
     * Restores the invariant at one cell: sky sources hold 15, and any other cell holds its supported level.
     * A cell brighter than supported is darkened and the darkening propagated; a darker one pulls in its
     * neighbours' light.
     */
    void recheck(int layer, int x, int y, int z) {
        // This also rejects cells outside the window, because stored(x, y, z) checks the bounds
        // first.
        if (!stored(x, y, z)) {
            return;
        }
        int current = get(layer, x, y, z);
        if (layer == SKY && skySource(x, y, z)) {
            if (current < 15) {
                set(SKY, x, y, z, 15);
            }
            long flags = skySourceDirections(x, y, z, terrain.lowestSkySource(x, z));
            // A source with no direction to spread in is not queued.
            if (flags != 15) {
                enqueueIncrease(x, y, z, flags);
            }
            return;
        }
        int cell = terrain.cell(x, y, z);
        int emission = layer == BLOCK ? Terrain.emission(cell) : 0;
        int supported = supportedLevel(layer, x, y, z, cell, emission);
        if (current > supported) {
            set(layer, x, y, z, 0);
            // Without a brighter neighbour, the decrease darkens its neighbours directly via
            // DARKEN_ALL instead of checking their support.
            enqueueDecrease(x, y, z, allDirections(current) | (layer == BLOCK && !brighterNeighbour(x, y, z, current) ? DARKEN_ALL : 0));
            if (emission > 0) {
                enqueueIncrease(x, y, z, fromEmission(emission, Terrain.emptyShape(cell)));
            }
        } else if (current < supported) {
            // A level-1 decrease leaves this cell unchanged. In propagateDecrease, every lit
            // neighbour holds more than level - 1 = 0, so each is queued to spread back toward
            // this cell and none is darkened.
            enqueueDecrease(x, y, z, PULL_IN);
            if (emission > current) {
                enqueueIncrease(x, y, z, fromEmission(emission, Terrain.emptyShape(cell)));
            }
        }
    }

    /**
     * The level a cell's neighbours can give it: the best neighbour value minus the cell's opacity, over the
     * neighbours whose light is not occluded toward the cell, but at least the cell's emission.
     */
    private int supportedLevel(int layer, int x, int y, int z, int cell, int emission) {
        int opacity = Terrain.opacity(cell);
        boolean empty = Terrain.emptyShape(cell);
        int best = emission;
        for (int d = 0; d < 6; d++) {
            int nx = x + DX[d], ny = y + DY[d], nz = z + DZ[d];
            if (stored(nx, ny, nz)) {
                int candidate = get(layer, nx, ny, nz) - opacity;
                if (candidate > best) {
                    boolean fromEmpty = Terrain.emptyShape(terrain.cell(nx, ny, nz));
                    if ((fromEmpty && empty) || !terrain.occludes(nx, ny, nz, fromEmpty, x, y, z, empty, d ^ 1)) {
                        best = candidate;
                    }
                }
            }
        }
        return best;
    }

    /** Clears the core chunk's stored sections to dark. */
    private void clearCentre(int layer) {
        for (int s = 0; s < sectionCount; s++) {
            int idx = CENTER * sectionCount + s;
            if (stored(idx)) {
                // A fresh zeroed array replaces the owned copy while the base is kept, so
                // changed() still compares against it. Unstored sections are left alone.
                owned[layer][idx] = new byte[2048];
            }
        }
    }

    /** Updates one column's sky light to its lowest sky source: cells at 15 below it are darkened, cells at
     * and above it are set to 15, and the changes queued. Unstored sections are skipped. */
    private void updateSkyColumn(int x, int z, int lowest) {
        int column = chunkSlot(x, z) * sectionCount;
        // lowest <= 0 gives -1 and skips the loop. Otherwise the loop starts just below the lowest
        // source, clamped to the window height; e.g. lowest 70 starts at 69.
        for (int y = lowest <= 0 ? -1 : Math.min(lowest, height) - 1; y >= 0; y--) {
            if (!stored(column + (y >> 4))) {
                // This jumps to the section's bottom; the loop's y-- then lands on the top of the
                // section below, e.g. 69 -> 64 -> 63.
                y = y >> 4 << 4; // skip the rest of the section
            } else if (get(SKY, x, y, z) == 15) {
                set(SKY, x, y, z, 0);
                enqueueDecrease(x, y, z, allDirections(15));
            }
        }
        int highestNeighbour = Math.max(Math.max(neighbourLowestSkySource(x, z - 1), neighbourLowestSkySource(x, z + 1)),
                Math.max(neighbourLowestSkySource(x - 1, z), neighbourLowestSkySource(x + 1, z)));
        for (int y = Math.max(lowest, 0); y < height; y++) {
            if (!stored(column + (y >> 4))) {
                // This jumps to the section's top; y++ then moves to the next section's bottom,
                // e.g. 70 -> 79 -> 80.
                y = (y >> 4 << 4) + 15; // skip the rest of the section
            } else if (get(SKY, x, y, z) != 15) {
                set(SKY, x, y, z, 15);
                if (y < highestNeighbour || y == lowest) {
                    // UP is left out because every cell above the lowest source is itself a sky
                    // source.
                    enqueueIncrease(x, y, z, skipOneDirection(15, false, UP));
                }
            }
        }
    }

    // ---- public batch operations ----

    /** Packs a window-local cell for {@link #checkBlocks}. */
    static int packCell(int x, int y, int z) {
        return x | z << 6 | y << 12;
    }

    /** Relights after block changes at the given packed cells: each changed column's sky sources are updated
     * once, then every cell and its neighbours are rechecked. */
    void checkBlocks(int[] cells, int count, boolean hasSky) {
        if (hasSky) {
            Arrays.fill(seenColumns, 0);
            for (int i = 0; i < count; i++) {
                int x = cells[i] & 63, z = (cells[i] >> 6) & 63;
                // The column index runs 0..2303, which fits the 36 * 64 = 2304 bits of
                // seenColumns.
                int column = x * SIZE + z;
                // Each column's sky is updated at most once per call, however many of its cells
                // changed. Chunks without sky are skipped.
                if (!skyEnabled[chunkSlot(x, z)] || (seenColumns[column >> 6] & (1L << column)) != 0) {
                    continue;
                }
                seenColumns[column >> 6] |= 1L << column;
                updateSkyColumn(x, z, terrain.lowestSkySource(x, z));
            }
            // Column sky changes settle before any cell is rechecked.
            runQueues(SKY);
        }
        for (int i = 0; i < count; i++) {
            int x = cells[i] & 63, z = (cells[i] >> 6) & 63, y = cells[i] >> 12;
            // Block light is drained twice per cell, after the cell itself and again after its six
            // neighbours, so the neighbours see the settled cell.
            recheck(BLOCK, x, y, z);
            runQueues(BLOCK);
            recheckNeighbours(BLOCK, x, y, z);
            runQueues(BLOCK);
            if (hasSky) {
                recheck(SKY, x, y, z);
                recheckNeighbours(SKY, x, y, z);
                runQueues(SKY);
            }
        }
    }

    private void recheckNeighbours(int layer, int x, int y, int z) {
        for (int d = 0; d < 6; d++) {
            recheck(layer, x + DX[d], y + DY[d], z + DZ[d]);
        }
    }

    /**
     * Lights the core chunk.
     *
     * <p>With {@code fromScratch} the core is cleared, seeded from its emitters or sky sources, and the
     * neighbours' edge light is pulled in. Otherwise light is exchanged across the edges both ways and the
     * core's border columns are rechecked.
     */
    void lightCentre(boolean hasSky, boolean fromScratch) {
        // Block light is handled first, then sky when hasSky is set.
        for (int layer = 0; layer <= (hasSky ? SKY : BLOCK); layer++) {
            if (fromScratch) {
                clearCentre(layer);
                if (layer == BLOCK) {
                    seedEmitters(CENTER);
                } else {
                    seedSkyColumns(CENTER);
                }
                // From scratch, only light flowing into the core is queued; the neighbours are not
                // raised from the new core.
                exchangeEdges(layer, false);
            } else {
                exchangeEdges(layer, true);
                // Light is exchanged both ways, then the core's border columns are rechecked.
                recheckStaleEdges(layer);
            }
            runQueues(layer);
        }
    }

}

// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host. Besides holding a layer's storage,
// it lights the chunks queued by propagateLightSources from scratch with one flood-fill queue: the
// vanilla oracle that /lumenite verify compares against.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class LightEngine<M extends DataLayerStorageMap<M>, S extends LayerLightSectionStorage<M>>
        implements LayerLightEventListener {
    protected final LightChunkGetter chunkSource;
    protected final S storage;
    private final LongOpenHashSet sectionsWithBlocks = new LongOpenHashSet();
    private final LongOpenHashSet queuedChunks = new LongOpenHashSet();

    protected LightEngine(LightChunkGetter chunkSource, S storage) {
        this.chunkSource = chunkSource;
        this.storage = storage;
    }

    /** A state whose shape plays no part in light occlusion. */
    public static boolean isEmptyShape(BlockState state) {
        return !state.m_60815_() || !state.m_60787_();
    }

    /** Whether light stepping from one state into the next in a direction is stopped by their faces. */
    public static boolean shapeOccludes(BlockGetter level, BlockPos fromPos, BlockState from, BlockPos toPos, BlockState to,
                                        Direction direction) {
        boolean fromEmpty = isEmptyShape(from), toEmpty = isEmptyShape(to);
        if (fromEmpty && toEmpty) {
            return false;
        }
        VoxelShape a = fromEmpty ? Shapes.m_83040_() : from.m_60655_(level, fromPos, direction);
        VoxelShape b = toEmpty ? Shapes.m_83040_() : to.m_60655_(level, toPos, direction.m_122424_());
        return Shapes.m_83145_(a, b);
    }

    /** Stages a section into the updating map; null removes it. */
    public void m_284203_(long key, DataLayer data) {
        storage.put(key, data);
    }

    boolean hasLightWork() {
        return !queuedChunks.isEmpty() || storage.hasChanges();
    }

    void updateSectionStatus(SectionPos pos, boolean empty) {
        if (empty) {
            sectionsWithBlocks.remove(pos.m_123252_());
        } else {
            sectionsWithBlocks.add(pos.m_123252_());
        }
    }

    void propagateLightSources(ChunkPos pos) {
        storage.setLightEnabled(pos, true);
        queuedChunks.add(pos.m_45588_());
    }

    void setLightEnabled(ChunkPos pos, boolean enabled) {
        storage.setLightEnabled(pos, enabled);
    }

    /** Runs the queued work, then publishes the updating map; returns how many chunks were lit. */
    public int m_9323_() {
        int work = queuedChunks.size();
        if (work > 0) {
            lightQueuedChunks();
            queuedChunks.clear();
        }
        storage.swapSectionMap();
        return work;
    }

    @Override
    public int m_7768_(BlockPos pos) {
        return storage.getLightValue(pos);
    }

    /** The level a cell starts at: its emission for block light, 15 at a sky source for sky light. */
    protected abstract int sourceLevel(LightChunk chunk, BlockState state, BlockPos pos);

    /**
     * Unlike the game's engine, which spreads increases and decreases out from the changed cells
     * only, this seeds every cell of the queued chunks' stored sections again and floods from
     * there. Each section within one section of a non-empty section, in a loaded chunk and within
     * the storage's range, starts from a zeroed layer. At the end all of these layers replace what
     * the storage held, including those of chunks that were not queued.
     */
    private void lightQueuedChunks() {
        BlockGetter level = chunkSource.m_7653_();
        Long2ObjectOpenHashMap<DataLayer> layers = new Long2ObjectOpenHashMap<>();
        for (long key : sectionsWithBlocks) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int x = SectionPos.x(key) + dx, z = SectionPos.z(key) + dz;
                    if (chunkSource.m_6196_(x, z) == null) {
                        continue;
                    }
                    for (int dy = -1; dy <= 1; dy++) {
                        int y = SectionPos.y(key) + dy;
                        if (y >= storage.minSection() && y <= storage.maxSection()) {
                            layers.computeIfAbsent(SectionPos.m_123209_(x, y, z), k -> new DataLayer(new byte[2048]));
                        }
                    }
                }
            }
        }
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (Long2ObjectMap.Entry<DataLayer> entry : layers.long2ObjectEntrySet()) {
            long key = entry.getLongKey();
            int sx = SectionPos.x(key), sy = SectionPos.y(key), sz = SectionPos.z(key);
            if (!queuedChunks.contains(ChunkPos.m_45589_(sx, sz))) {
                continue;
            }
            LightChunk chunk = chunkSource.m_6196_(sx, sz);
            for (int i = 0; i < 4096; i++) {
                int x = sx << 4 | i & 15, y = sy << 4 | i >> 8, z = sz << 4 | i >> 4 & 15;
                pos.m_122178_(x, y, z);
                int start = sourceLevel(chunk, level.m_8055_(pos), pos);
                if (start > 0) {
                    entry.getValue().set(x & 15, y & 15, z & 15, start);
                    queue.enqueue(pack(x, y, z));
                }
            }
        }
        BlockPos.MutableBlockPos next = new BlockPos.MutableBlockPos();
        while (!queue.isEmpty()) {
            long p = queue.dequeueLong();
            pos.m_122178_(unpackX(p), unpackY(p), unpackZ(p));
            int value = layers.get(sectionKey(pos)).m_62560_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15);
            BlockState from = null;
            for (Direction direction : Direction.values()) {
                next.m_122178_(pos.m_123341_() + direction.dx, pos.m_123342_() + direction.dy, pos.m_123343_() + direction.dz);
                DataLayer layer = layers.get(sectionKey(next));
                if (layer == null) {
                    continue;
                }
                int nx = next.m_123341_() & 15, ny = next.m_123342_() & 15, nz = next.m_123343_() & 15;
                int current = layer.m_62560_(nx, ny, nz);
                if (current >= value - 1) {
                    continue;
                }
                BlockState to = level.m_8055_(next);
                int candidate = value - Math.max(1, to.m_60739_(level, next));
                if (from == null) {
                    from = level.m_8055_(pos);
                }
                if (candidate > current && !shapeOccludes(level, pos, from, next, to, direction)) {
                    layer.set(nx, ny, nz, candidate);
                    queue.enqueue(pack(next.m_123341_(), next.m_123342_(), next.m_123343_()));
                }
            }
        }
        for (Long2ObjectMap.Entry<DataLayer> entry : layers.long2ObjectEntrySet()) {
            storage.put(entry.getLongKey(), entry.getValue());
        }
    }

    private static long sectionKey(BlockPos pos) {
        return SectionPos.m_123209_(pos.m_123341_() >> 4, pos.m_123342_() >> 4, pos.m_123343_() >> 4);
    }

    private static long pack(int x, int y, int z) {
        return (long) x << 38 | (z & 0x3FFFFFFL) << 12 | y & 0xFFF;
    }

    private static int unpackX(long p) {
        return (int) (p >> 38);
    }

    private static int unpackY(long p) {
        return (int) (p << 52 >> 52);
    }

    private static int unpackZ(long p) {
        return (int) (p << 26 >> 38);
    }
}

// Stand-in host: generates the overworld's chunks from a seed. Stone ground of varying height with
// dirt and grass, caves, water in hollows, platforms and overhangs that shade the ground (at most
// two sections above the lowest ground top of their chunk, so each column's stored light sections
// stay contiguous), emitters in caves and on the surface, translucent blocks, glass, slabs and a lamp
// whose light depends on its position.
package standin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

final class WorldGenerator {
    private static final BlockState[] PLATFORMS = {Blocks.STONE.m_49966_(), Blocks.OAK_LEAVES.m_49966_(),
        Blocks.ICE.m_49966_(), Blocks.GLASS.m_49966_(), Blocks.STONE_SLAB.m_49966_(), Blocks.DIRT.m_49966_()};
    private static final int SEA_LEVEL = 62;

    private final long seed;
    private final java.util.Map<Long, Integer> topSections = new java.util.HashMap<>();

    WorldGenerator(long seed) {
        this.seed = seed;
    }

    private long hash(long a, long b, long c) {
        long h = seed * 0x9E3779B97F4A7C15L + a * 0xC2B2AE3D27D4EB4FL + b * 0x165667B19E3779F9L + c * 0x27D4EB2F165667C5L;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        return h ^ h >>> 29;
    }

    /** A number in [0, 1) fixed by the seed and the three values. */
    private double random(long a, long b, long c) {
        return (hash(a, b, c) >>> 11) * 0x1.0p-53;
    }

    private double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    /** Value noise on a grid of the given spacing, in [0, 1). */
    private double noise(int x, int y, int z, int spacing, long salt) {
        int gx = Math.floorDiv(x, spacing), gy = Math.floorDiv(y, spacing), gz = Math.floorDiv(z, spacing);
        double fx = smooth((x - gx * spacing) / (double) spacing), fy = smooth((y - gy * spacing) / (double) spacing);
        double fz = smooth((z - gz * spacing) / (double) spacing);
        double result = 0;
        for (int i = 0; i < 8; i++) {
            int dx = i & 1, dy = i >> 1 & 1, dz = i >> 2;
            double weight = (dx == 1 ? fx : 1 - fx) * (dy == 1 ? fy : 1 - fy) * (dz == 1 ? fz : 1 - fz);
            result += weight * random(gx + dx, (gy + dy) * 31L + salt, gz + dz);
        }
        return result;
    }

    int groundHeight(int x, int z) {
        return 56 + (int) (noise(x, 0, z, 32, 1) * 16 + noise(x, 0, z, 8, 2) * 5);
    }

    /** The highest section of a chunk's ground, its water and its surface emitters. */
    private int topSection(int chunkX, int chunkZ) {
        return topSections.computeIfAbsent(ChunkPos.m_45589_(chunkX, chunkZ), key -> {
            int highest = SEA_LEVEL;
            for (int i = 0; i < 256; i++) {
                highest = Math.max(highest, groundHeight(chunkX * 16 + (i & 15), chunkZ * 16 + (i >> 4)) + 1);
            }
            return highest >> 4;
        });
    }

    LevelChunk generate(ChunkPos pos, LevelHeightAccessor heights) {
        LevelChunk chunk = new LevelChunk(pos, heights);
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 256; i++) {
            int x = pos.m_45604_() + (i & 15), z = pos.m_45605_() + (i >> 4);
            int ground = groundHeight(x, z);
            for (int y = heights.m_141937_(); y <= Math.max(ground, SEA_LEVEL); y++) {
                BlockState state;
                if (y > ground) {
                    state = Blocks.WATER.m_49966_();
                } else if (y > -56 && y < ground - 5 && noise(x, y, z, 12, 3) > 0.68) {
                    state = Blocks.AIR.m_49966_();
                } else {
                    state = y == ground ? (ground >= SEA_LEVEL ? Blocks.GRASS_BLOCK : Blocks.DIRT).m_49966_()
                            : y > ground - 4 ? Blocks.DIRT.m_49966_() : Blocks.STONE.m_49966_();
                }
                chunk.m_7103_()[(y >> 4) - heights.m_151560_()].set(x & 15, y & 15, z & 15, state);
            }
        }
        for (int i = 0; i < 256; i++) {
            decorateColumn(chunk, pos.m_45604_() + (i & 15), pos.m_45605_() + (i >> 4), at);
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                platform(chunk, pos.f_45578_ + dx, pos.f_45579_ + dz);
            }
        }
        chunk.updateSkyLightSources();
        return chunk;
    }

    /** Emitters on cave floors and on the surface. */
    private void decorateColumn(LevelChunk chunk, int x, int z, BlockPos.MutableBlockPos at) {
        int ground = groundHeight(x, z);
        for (int y = -55; y < ground - 5; y++) {
            boolean floor = chunk.m_8055_(at.m_122178_(x, y, z)).m_60795_()
                    && !chunk.m_8055_(at.m_122178_(x, y - 1, z)).m_60795_();
            double roll = random(x, y, z);
            if (floor && roll < 0.02) {
                set(chunk, x, y, z, roll < 0.008 ? Blocks.GLOWSTONE : roll < 0.016 ? Blocks.TORCH : Blocks.SHIFTING_LAMP);
            }
        }
        double roll = random(x, 1000, z);
        if (ground >= SEA_LEVEL && roll < 0.012) {
            set(chunk, x, ground + 1, z, roll < 0.004 ? Blocks.GLOWSTONE : roll < 0.009 ? Blocks.TORCH : Blocks.SHIFTING_LAMP);
        }
    }

    /** The part inside this chunk of the platform that chunk (px, pz) owns, if it has one. */
    private void platform(LevelChunk chunk, int px, int pz) {
        if (random(px, 2000, pz) > 0.45) {
            return;
        }
        int x0 = px * 16 + (int) (random(px, 2001, pz) * 16), z0 = pz * 16 + (int) (random(px, 2002, pz) * 16);
        int width = 4 + (int) (random(px, 2003, pz) * 12), depth = 4 + (int) (random(px, 2004, pz) * 12);
        // The platform covers chunks px..px+1, pz..pz+1; light is stored one chunk around them.
        int top = Integer.MAX_VALUE;
        for (int cx = px - 1; cx <= px + 2; cx++) {
            for (int cz = pz - 1; cz <= pz + 2; cz++) {
                top = Math.min(top, topSection(cx, cz));
            }
        }
        int highest = (top + 3 << 4) - 1;
        int y = Math.min(groundHeight(x0, z0) + 3 + (int) (random(px, 2005, pz) * 18), highest);
        BlockState state = PLATFORMS[(int) (random(px, 2006, pz) * PLATFORMS.length)];
        ChunkPos pos = chunk.m_7697_();
        for (int x = Math.max(x0, pos.m_45604_()); x < Math.min(x0 + width, pos.m_45608_() + 1); x++) {
            for (int z = Math.max(z0, pos.m_45605_()); z < Math.min(z0 + depth, pos.m_45609_() + 1); z++) {
                if (chunk.m_8055_(new BlockPos(x, y, z)).m_60795_()) {
                    set(chunk, x, y, z, state.m_60734_());
                }
            }
        }
    }

    private static void set(LevelChunk chunk, int x, int y, int z, net.minecraft.world.level.block.Block block) {
        chunk.m_7103_()[(y >> 4) - chunk.m_151560_()].set(x & 15, y & 15, z & 15, block.m_49966_());
    }
}

// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: only what the mod and host call.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public final class SectionPos {
    private final int x, y, z;

    private SectionPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** of */
    public static SectionPos m_123173_(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    public static SectionPos m_123196_(ChunkPos chunk, int y) {
        return new SectionPos(chunk.f_45578_, y, chunk.f_45579_);
    }

    public static SectionPos m_123199_(BlockPos pos) {
        return new SectionPos(pos.m_123341_() >> 4, pos.m_123342_() >> 4, pos.m_123343_() >> 4);
    }

    /** asLong */
    public static long m_123209_(int x, int y, int z) {
        return ((long) (x & 0x3FFFFF) << 42) | ((long) (z & 0x3FFFFF) << 20) | (y & 0xFFFFF);
    }

    public static int x(long key) {
        return (int) (key >> 42);
    }

    public static int y(long key) {
        return (int) (key << 44 >> 44);
    }

    public static int z(long key) {
        return (int) (key << 22 >> 42);
    }

    /** getZeroNode: the key of the column's section at y 0. */
    public static long m_123240_(long key) {
        return key & ~0xFFFFFL;
    }

    public long m_123252_() {
        return m_123209_(x, y, z);
    }

    public int m_123170_() {
        return x;
    }

    public int m_123222_() {
        return z;
    }

    /** offset */
    public SectionPos m_7918_(int dx, int dy, int dz) {
        return new SectionPos(x + dx, y + dy, z + dz);
    }

    @Override
    public boolean equals(Object o) {
        // Only another SectionPos can match; vanilla's SectionPos is a Vec3i and equals any Vec3i
        // with the same coordinates, a BlockPos included.
        return o instanceof SectionPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(m_123252_());
    }

    @Override
    public String toString() {
        // Vanilla prints SectionPos{x=..., y=..., z=...} instead of this bracketed form.
        return "[" + x + ", " + y + ", " + z + "]";
    }
}

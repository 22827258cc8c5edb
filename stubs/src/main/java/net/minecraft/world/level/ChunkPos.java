// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: only what the mod and host call.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int f_45578_;
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        f_45578_ = x;
        f_45579_ = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public static long m_45589_(int x, int z) {
        return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32;
    }

    public static int m_45592_(long key) {
        return (int) key;
    }

    public static int m_45602_(long key) {
        return (int) (key >>> 32);
    }

    public long m_45588_() {
        return m_45589_(f_45578_, f_45579_);
    }

    public int m_45604_() {
        return f_45578_ << 4;
    }

    public int m_45605_() {
        return f_45579_ << 4;
    }

    public int m_45608_() {
        return (f_45578_ << 4) + 15;
    }

    public int m_45609_() {
        return (f_45579_ << 4) + 15;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkPos p && p.f_45578_ == f_45578_ && p.f_45579_ == f_45579_;
    }

    @Override
    public int hashCode() {
        // Hashes the packed long, while vanilla mixes the two coordinates with its own formula, so
        // hash-ordered iteration may differ.
        return Long.hashCode(m_45588_());
    }

    @Override
    public String toString() {
        return "[" + f_45578_ + ", " + f_45579_ + "]";
    }
}

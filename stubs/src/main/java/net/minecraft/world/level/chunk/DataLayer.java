// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: a section's 4096 light nibbles.
package net.minecraft.world.level.chunk;

public class DataLayer {
    private byte[] data;

    public DataLayer() {
    }

    public DataLayer(byte[] data) {
        this.data = data;
    }

    private static int index(int x, int y, int z) {
        return y << 8 | z << 4 | x;
    }

    /** get */
    public int m_62560_(int x, int y, int z) {
        // A layer without data reads 0 here; vanilla reads the default value the layer was built
        // with, which can be nonzero.
        if (data == null) {
            return 0;
        }
        int i = index(x, y, z);
        return data[i >> 1] >> ((i & 1) << 2) & 15;
    }

    public void set(int x, int y, int z, int value) {
        int i = index(x, y, z);
        int shift = (i & 1) << 2;
        byte[] bytes = m_7877_();
        bytes[i >> 1] = (byte) (bytes[i >> 1] & ~(15 << shift) | value << shift);
    }

    /** getData */
    public byte[] m_7877_() {
        if (data == null) {
            data = new byte[2048];
        }
        return data;
    }

    /** isDefinitelyHomogenous */
    public boolean m_280098_() {
        return data == null;
    }

    public DataLayer copy() {
        return new DataLayer(data == null ? null : data.clone());
    }
}

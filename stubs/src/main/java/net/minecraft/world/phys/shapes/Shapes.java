// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: only what the mod and host call.
package net.minecraft.world.phys.shapes;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(false);
    private static final VoxelShape BLOCK = new VoxelShape(true);

    private Shapes() {
    }

    /** empty */
    public static VoxelShape m_83040_() {
        return EMPTY;
    }

    /** block */
    public static VoxelShape m_83144_() {
        return BLOCK;
    }

    /** faceShapeOccludes: two touching faces occlude when together they cover the face. */
    public static boolean m_83145_(VoxelShape from, VoxelShape to) {
        return from.full || to.full;
    }
}

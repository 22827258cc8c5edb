// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: a shape is just a full face or
// nothing, which is all that face occlusion needs here.
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
    final boolean full;

    VoxelShape(boolean full) {
        this.full = full;
    }
}

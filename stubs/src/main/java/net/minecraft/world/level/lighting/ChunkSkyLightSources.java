// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: per column, the lowest y that sky
// light reaches at full strength.
package net.minecraft.world.level.lighting;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ChunkSkyLightSources {
    private final int[] lowest = new int[256];

    public ChunkSkyLightSources() {
        Arrays.fill(lowest, Integer.MIN_VALUE);
    }

    /** getLowestSourceY */
    public int m_284402_(int x, int z) {
        return lowest[z << 4 | x];
    }

    /** One above the highest cell that blocks light coming down; MIN_VALUE when none does. */
    public void update(ChunkAccess chunk, int x, int z) {
        // The game's update is given the changed y, works from there and returns whether the
        // column's lowest source moved; this stub takes no y, returns nothing and rescans the
        // whole column from the top.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int worldX = chunk.m_7697_().m_45604_() + x, worldZ = chunk.m_7697_().m_45605_() + z;
        BlockState above = null;
        int result = Integer.MIN_VALUE;
        for (int y = chunk.m_151558_() - 1; y >= chunk.m_141937_(); y--) {
            BlockState state = chunk.m_8055_(pos.m_122178_(worldX, y, worldZ));
            if (state.m_60739_(chunk, pos) > 0 || above != null && occludes(above, state, chunk, pos)) {
                result = y + 1;
                break;
            }
            above = state;
        }
        lowest[z << 4 | x] = result;
    }

    private static boolean occludes(BlockState above, BlockState state, ChunkAccess chunk, BlockPos pos) {
        boolean aboveEmpty = LightEngine.isEmptyShape(above), empty = LightEngine.isEmptyShape(state);
        if (aboveEmpty && empty) {
            return false;
        }
        VoxelShape from = aboveEmpty ? Shapes.m_83040_() : above.m_60655_(chunk, pos, Direction.DOWN);
        VoxelShape to = empty ? Shapes.m_83040_() : state.m_60655_(chunk, pos, Direction.UP);
        return Shapes.m_83145_(from, to);
    }
}

// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: an overworld from y -64, 384 high.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class Level implements BlockGetter {
    private static final DimensionType OVERWORLD = new DimensionType(true);

    @Override
    public int m_141928_() {
        return 384;
    }

    @Override
    public int m_141937_() {
        return -64;
    }

    /** dimensionType */
    public DimensionType m_6042_() {
        return OVERWORLD;
    }

    /** getChunkSource */
    public abstract ChunkSource m_7726_();

    /** getLightEngine */
    public LevelLightEngine m_5518_() {
        return m_7726_().m_7827_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        // Unloaded chunks and heights outside the world give plain air here; vanilla gives void
        // air outside the build height and loads the chunk otherwise.
        LevelChunk chunk = m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return chunk == null ? Blocks.AIR.m_49966_() : chunk.m_8055_(pos);
    }

    /** Sets a block in a loaded chunk and tells the light engine; false outside. */
    public boolean setBlock(BlockPos pos, BlockState state) {
        LevelChunk chunk = m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null || pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_()) {
            return false;
        }
        chunk.setBlockState(pos, state);
        m_5518_().checkBlock(pos);
        return true;
    }
}

// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: only what the mod and host call.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;

public abstract class ChunkAccess implements LightChunk {
    protected final ChunkPos pos;
    protected final LevelHeightAccessor heights;
    protected final LevelChunkSection[] sections;
    protected final ChunkSkyLightSources skyLightSources = new ChunkSkyLightSources();
    private volatile boolean lightCorrect;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heights) {
        this.pos = pos;
        this.heights = heights;
        sections = new LevelChunkSection[heights.m_151559_()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection();
        }
    }

    /** getPos */
    public ChunkPos m_7697_() {
        return pos;
    }

    /** getSections */
    public LevelChunkSection[] m_7103_() {
        return sections;
    }

    /** setLightCorrect */
    public void m_8094_(boolean correct) {
        lightCorrect = correct;
    }

    public boolean isLightCorrect() {
        return lightCorrect;
    }

    @Override
    public ChunkSkyLightSources m_284400_() {
        return skyLightSources;
    }

    @Override
    public int m_141928_() {
        return heights.m_141928_();
    }

    @Override
    public int m_141937_() {
        return heights.m_141937_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        int index = (pos.m_123342_() >> 4) - m_151560_();
        if (index < 0 || index >= sections.length) {
            return net.minecraft.world.level.block.Blocks.AIR.m_49966_();
        }
        return sections[index].m_62982_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15);
    }

    /** Sets a block inside the level's height and updates the column's sky sources. */
    public void setBlockState(BlockPos pos, BlockState state) {
        // Unlike vanilla's setBlockState, returns no previous state and never tells the light
        // engine when a section becomes empty or stops being empty.
        sections[(pos.m_123342_() >> 4) - m_151560_()].set(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15, state);
        skyLightSources.update(this, pos.m_123341_() & 15, pos.m_123343_() & 15);
    }
}

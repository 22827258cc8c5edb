// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;

public final class SkyLightEngine extends LightEngine<SkyLightSectionStorage.SkyDataLayerStorageMap, SkyLightSectionStorage> {
    public SkyLightEngine(LightChunkGetter chunkSource) {
        super(chunkSource, new SkyLightSectionStorage(chunkSource));
    }

    @Override
    protected int sourceLevel(LightChunk chunk, BlockState state, BlockPos pos) {
        return pos.m_123342_() >= chunk.m_284400_().m_284402_(pos.m_123341_() & 15, pos.m_123343_() & 15) ? 15 : 0;
    }
}

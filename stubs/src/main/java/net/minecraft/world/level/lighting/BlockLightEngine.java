// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;

public final class BlockLightEngine extends LightEngine<BlockLightSectionStorage.BlockDataLayerStorageMap, BlockLightSectionStorage> {
    public BlockLightEngine(LightChunkGetter chunkSource) {
        super(chunkSource, new BlockLightSectionStorage(chunkSource));
    }

    @Override
    protected int sourceLevel(LightChunk chunk, BlockState state, BlockPos pos) {
        return state.getLightEmission(chunkSource.m_7653_(), pos);
    }
}

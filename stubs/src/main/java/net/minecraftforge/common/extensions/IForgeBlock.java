// Stand-in of Forge 47 for the Lumenite stand-in host: only what the mod and host call.
package net.minecraftforge.common.extensions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public interface IForgeBlock {
    /** Forge's position-aware emission; by default the state's own. */
    default int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        return state.m_60791_();
    }
}

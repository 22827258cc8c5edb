// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: one state per block.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;

public class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState(Block owner) {
        super(owner);
    }

    /** Forge's position-aware emission (IForgeBlockState). */
    public int getLightEmission(BlockGetter level, BlockPos pos) {
        return m_60734_().getLightEmission(this, level, pos);
    }

    @Override
    public String toString() {
        return m_60734_().toString();
    }
}

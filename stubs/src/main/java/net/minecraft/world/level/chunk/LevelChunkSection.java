// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: 16x16x16 block states.
package net.minecraft.world.level.chunk;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private static final BlockState AIR = Blocks.AIR.m_49966_();

    private volatile BlockState[] states;
    private int nonAir;
    /** Every state ever placed here, like a palette: it may still list states that are gone. */
    private final Set<BlockState> palette = ConcurrentHashMap.newKeySet();

    /** getBlockState */
    public BlockState m_62982_(int x, int y, int z) {
        BlockState[] s = states;
        BlockState state = s == null ? null : s[y << 8 | z << 4 | x];
        return state == null ? AIR : state;
    }

    /**
     * Returns nothing and keeps only the non-air count, while vanilla's setBlockState returns the
     * previous state and also counts ticking blocks and fluids.
     */
    public void set(int x, int y, int z, BlockState state) {
        if (states == null) {
            if (state.m_60795_()) {
                return;
            }
            states = new BlockState[4096];
        }
        int i = y << 8 | z << 4 | x;
        boolean wasAir = states[i] == null || states[i].m_60795_();
        nonAir += (wasAir ? 0 : -1) + (state.m_60795_() ? 0 : 1);
        palette.add(state);
        states[i] = state;
    }

    /** hasOnlyAir */
    public boolean m_188008_() {
        return nonAir == 0;
    }

    /** maybeHas */
    public boolean m_63002_(Predicate<BlockState> predicate) {
        return palette.stream().anyMatch(predicate);
    }

    public LevelChunkSection copy() {
        LevelChunkSection copy = new LevelChunkSection();
        if (states != null) {
            copy.states = states.clone();
        }
        copy.nonAir = nonAir;
        copy.palette.addAll(palette);
        return copy;
    }
}

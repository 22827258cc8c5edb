// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: a loaded chunk.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;

public class LevelChunk extends ChunkAccess {
    public LevelChunk(ChunkPos pos, LevelHeightAccessor heights) {
        super(pos, heights);
    }

    /** A copy of the blocks, as a client receives them. */
    public LevelChunk copy(LevelHeightAccessor heights) {
        LevelChunk copy = new LevelChunk(pos, heights);
        for (int i = 0; i < sections.length; i++) {
            copy.sections[i] = sections[i].copy();
        }
        copy.updateSkyLightSources();
        return copy;
    }

    public void updateSkyLightSources() {
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                skyLightSources.update(this, x, z);
            }
        }
    }
}

// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: only what the mod and host call.
package net.minecraft.world.level.chunk;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;

public interface LightChunkGetter {
    /** getChunkForLighting */
    LightChunk m_6196_(int x, int z);

    /** getLevel */
    BlockGetter m_7653_();

    /** onLightUpdate */
    default void m_6506_(LightLayer layer, SectionPos pos) {
    }
}

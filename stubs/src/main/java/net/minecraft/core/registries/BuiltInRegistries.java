// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: only what the mod and host call.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    /** BLOCK */
    public static final Registry<Block> f_256975_ = new Registry<>();

    static {
        // Filling the registry is Blocks' job; touching it here makes every block registered.
        Blocks.bootstrap();
    }

    private BuiltInRegistries() {
    }
}

// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: the few blocks its generated world
// uses, with the light properties that matter (light block, emission, occlusion shape).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class Blocks {
    private static final int ALL_FACES = 63;

    public static final Block AIR = register("minecraft:air", new Block(0, 0, false, false, 0) {
        @Override
        public boolean isAir() {
            return true;
        }
    });
    public static final Block STONE = register("minecraft:stone", new Block(15, 0, true, false, ALL_FACES));
    public static final Block DIRT = register("minecraft:dirt", new Block(15, 0, true, false, ALL_FACES));
    public static final Block GRASS_BLOCK = register("minecraft:grass_block", new Block(15, 0, true, false, ALL_FACES));
    public static final Block GLOWSTONE = register("minecraft:glowstone", new Block(15, 15, true, false, ALL_FACES));
    public static final Block TORCH = register("minecraft:torch", new Block(0, 14, false, false, 0));
    public static final Block WATER = register("minecraft:water", new Block(1, 0, false, false, 0));
    public static final Block OAK_LEAVES = register("minecraft:oak_leaves", new Block(2, 0, false, false, 0));
    public static final Block ICE = register("minecraft:ice", new Block(3, 0, false, false, 0));
    public static final Block GLASS = register("minecraft:glass", new Block(0, 0, false, false, 0));
    /** A bottom slab: only its bottom face is full. */
    public static final Block STONE_SLAB = register("minecraft:stone_slab", new Block(0, 0, true, true, 1));
    /** A modded lamp whose light depends on where it stands, through Forge's position-aware hook. */
    public static final Block SHIFTING_LAMP = register("standin:shifting_lamp", new Block(0, 0, false, false, 0) {
        @Override
        public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
            return 7 + Math.floorMod(pos.m_123341_() + pos.m_123343_(), 2) * 5;
        }
    });

    private Blocks() {
    }

    /** Registers every block, by initializing this class. */
    public static void bootstrap() {
    }

    private static Block register(String name, Block block) {
        return BuiltInRegistries.f_256975_.register(name, block);
    }

    public static BlockState byName(String name) {
        Block block = BuiltInRegistries.f_256975_.get(name.contains(":") ? name : "minecraft:" + name);
        return block == null ? null : block.m_49966_();
    }
}

// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: only what the mod and host call.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.extensions.IForgeBlock;

public class Block extends BlockBehaviour implements IForgeBlock {
    private final BlockState defaultState = new BlockState(this);

    public Block(int lightBlock, int lightEmission, boolean canOcclude, boolean useShapeForLightOcclusion, int fullFaces) {
        super(lightBlock, lightEmission, canOcclude, useShapeForLightOcclusion, fullFaces);
    }

    /** defaultBlockState */
    public BlockState m_49966_() {
        return defaultState;
    }

    /** hasDynamicShape */
    public boolean m_49967_() {
        return false;
    }

    /** getName */
    public Component m_49954_() {
        // Gives the registry id as literal text, where vanilla gives a translatable component of
        // the block's description id.
        return Component.m_237113_(BuiltInRegistries.f_256975_.m_7981_(this).toString());
    }

    public boolean isAir() {
        return false;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}";
    }
}
